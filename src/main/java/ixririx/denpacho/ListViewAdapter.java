/*
 * Adapter that draws one row per entry of the shared MyApplication.data list, showing its SSID, a
 * Wi-Fi icon for enabled or disabled, and a login-state icon. Rows are recycled through a
 * ViewHolder kept in the view's tag. The count and every field are read from the shared list each
 * time the list view asks, so changes to that list show on the next redraw.
 */
package ixririx.denpacho;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListViewAdapter extends BaseAdapter  {
    private LayoutInflater inflater;

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    static class ViewHolder {
        ImageView security_image;
        ImageView wifi_image;
        TextView textView;
    }

    ListViewAdapter(MainActivity activity) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        final ViewHolder holder;

        // Only a freshly inflated row looks up its children; a recycled row reuses the holder
        // stored in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.main_list, parent, false);
            holder = new ViewHolder();
            holder.textView = view.findViewById(R.id.list_ssid);
            holder.security_image = view.findViewById(R.id.security_image);
            holder.wifi_image = view.findViewById(R.id.wifi_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.textView.setText(MyApplication.data.get(position).SSID);

        if (MyApplication.data.get(position).Enabled) {
            holder.wifi_image.setImageResource(R.drawable.wifi);
        } else {
            holder.wifi_image.setImageResource(R.drawable.wifi_gray);
        }

        // Success 1 means a failed login and 2 a successful one; a failed entry still shows the
        // connecting icon while a new attempt runs, and any other value shows the connecting icon
        // or nothing, since resource 0 clears the image.
        switch (MyApplication.data.get(position).Success) {
            case 1: // ログイン失敗
                if (MyApplication.data.get(position).connecting) {
                    holder.security_image.setImageResource(R.drawable.connecting);
                } else {
                    holder.security_image.setImageResource(R.drawable.connect_failure);
                }
                break;
            case 2: // ログイン成功
                holder.security_image.setImageResource(R.drawable.connect_success);
                break;
            default:
                if(MyApplication.data.get(position).connecting){
                    holder.security_image.setImageResource(R.drawable.connecting);
                }else {
                    holder.security_image.setImageResource(0);
                }
        }

        // Even positions use listview_background and odd ones listview_background2; it is set on
        // every call because a recycled row may come from the other parity.
        if (position % 2 == 0) {
            view.setBackgroundResource(R.drawable.listview_background);
        } else {
            view.setBackgroundResource(R.drawable.listview_background2);
        }

        return view;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are drawn before the data is loaded.
        return MyApplication.data != null ? MyApplication.data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId return null and 0 for every position, so callers read
        // MyApplication.data by position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
