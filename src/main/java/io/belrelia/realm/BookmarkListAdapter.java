/*
 * Fills a ListView with stored LocalBeacon rows: the location, a locale-formatted date, and a
 * preview image decoded off the UI thread. Rows are recycled through ViewHolder, and each decode
 * task remembers the position it was started for. A result that arrives after its row has been
 * reused for another position is dropped.
 */
package io.belrelia.realm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.belrelia.R;
import io.realm.RealmResults;

public class BookmarkListAdapter extends ArrayAdapter<LocalBeacon> {

    private final Context context;
    private final RealmResults<LocalBeacon> localBeaconRealmResults;
    ImageView mImageView;

    static class ViewHolder {
        TextView title;
        TextView dateTime;
        ImageView imageView;
        /**
         * Position the row currently shows. It is updated on every bind and compared by
         * LoadByteDataTask before it sets a bitmap.
         */
        int position;
    }

    public BookmarkListAdapter(Context context, RealmResults<LocalBeacon> localBeacons) {
        // Resource id -1 is never used for inflation, because getView inflates bookmark_list_item
        // itself.
        super(context, -1, localBeacons);
        this.context = context;
        this.localBeaconRealmResults = localBeacons;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.bookmark_list_item, parent, false);

            holder = new ViewHolder();
            holder.position = position;
            holder.title = rowView.findViewById(R.id.firstLine);
            holder.dateTime = rowView.findViewById(R.id.secondLine);
            holder.imageView = rowView.findViewById(R.id.icon);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
            holder.position = position;
            ((ImageView)rowView.findViewById(R.id.icon)).setImageBitmap(null);
        }

        holder.title.setText(localBeaconRealmResults.get(position).getLocation());
        holder.dateTime.setText(localBeaconRealmResults.get(position).getDateTime().toLocaleString());

        byte[] imageByte = localBeaconRealmResults.get(position).getPreviewImage();
        if(imageByte != null) {
            // Starts a new decode on every bind, including a rebind of the same position.
            new LoadByteDataTask(position, holder).execute(imageByte);
        }
        return rowView;
    }

    private class LoadByteDataTask extends AsyncTask<byte[], Void, Bitmap> {
        private int mPosition;
        private ViewHolder mHolder;

        public LoadByteDataTask(int position, ViewHolder holder) {
            mPosition = position;
            mHolder = holder;
        }

        @Override
        protected Bitmap doInBackground(byte[]... data) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one eighth of each dimension, so an 800x600 preview becomes a 100x75
            // bitmap.
            options.inSampleSize = 8;
            return BitmapFactory.decodeByteArray(data[0], 0, data[0].length, options);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (mHolder.position == mPosition) {
                mHolder.imageView.setImageBitmap(result);
            }
        }
    }
}
