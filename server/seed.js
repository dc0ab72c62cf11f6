// Loads demo data with the master key; skipped when LightBeacon rows exist.
const fs = require('fs');
const base = 'http://127.0.0.1:1337/parse';
const headers = { 'X-Parse-Application-Id': 'belrelia', 'X-Parse-Master-Key': 'belrelia-master' };

async function call(method, path, body, type = 'application/json') {
  const res = await fetch(base + path, {
    method, headers: { ...headers, 'Content-Type': type },
    body: type === 'application/json' ? JSON.stringify(body) : body,
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

async function content(fields) {
  const { objectId } = await call('POST', '/classes/Content', fields);
  return { __type: 'Pointer', className: 'Content', objectId };
}

async function beacon(identifier, lightId, location, localName, isPrivate, pub, priv) {
  const publicContents = [];
  for (const c of pub) publicContents.push(await content(c));
  const privateContents = [];
  for (const c of priv) privateContents.push(await content(c));
  await call('POST', '/classes/LightBeacon',
    { identifier, lightId, location, localName, isPrivate, publicContents, privateContents });
}

(async () => {
  // not count: on Postgres an unfiltered count is an estimate (0 before ANALYZE)
  const { results } = await call('GET', '/classes/LightBeacon?limit=1');
  if (results.length) return console.log('seed: LightBeacon objects exist, skipped');
  const file = await call('POST', '/files/preview.png', fs.readFileSync(`${__dirname}/seed/preview.png`), 'image/png');
  const image = { __type: 'File', name: file.name };
  await beacon('43690', 1, 'Main Hall', 'Hall Light', false,
    [{ title: 'Welcome', message: 'Preview', url: 'www.example.com', image }],
    [{ title: 'Web page', message: 'Web', url: 'www.example.com' },
     { title: 'Menu', message: 'Menu', url: 'https://example.com/menu' }]);
  await beacon('52428', 2, 'Gallery', 'Gallery Light', false,
    [{ title: 'Gallery', message: 'Preview', url: 'www.example.org' }],
    [{ title: 'Gallery web', message: 'Web', url: 'www.example.org' }]);
  await beacon('61680', 3, 'Staff Room', 'Staff Light', true,
    [{ title: 'Staff', message: 'Preview', url: 'www.example.net', image }],
    [{ title: 'Staff page', message: 'Staff', url: 'https://example.net/staff' }]);
  console.log('seed: 3 LightBeacon objects created');
})().catch((e) => { console.error(e.message); process.exit(1); });
