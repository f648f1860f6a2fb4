/*
 * Backs a device list: each row shows an icon chosen by device type, the model, "ip/deviceId" and
 * a projection button. Rows are reused through a ViewHolder kept in the row's tag. The button's
 * tag, keyed by R.id.bn_projection, holds the row position, so one shared click handler can find
 * the device and pass it with its position to the registered OnProjectionScreenListener. The list
 * belongs to the caller and is read on every call.
 */
package com.jalvalin.anyscreen.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvalin.anyscreen.R;

import java.util.List;

public class DeviceLvwAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Opaque dark gray, used to tint the icon.
     */
    private static final int COLOR_GRAY = 0xFF404040;

    private List<Device> mList;
    private Context context;
    private int screenPosition = -1;
    private boolean isTelevision;
    private OnProjectionScreenListener onProjectionScreenListener;

    public DeviceLvwAdapter(Context context, List<Device> mList) {
        this.context = context;
        this.mList = mList;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Item ids are positions, so they change when the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_item_device, null);
            holder.iv_icon = convertView.findViewById(R.id.iv_icon);
            holder.tv_device_id = convertView.findViewById(R.id.tv_device_id);
            holder.tv_model = convertView.findViewById(R.id.tv_model);
            holder.tv_ip = convertView.findViewById(R.id.tv_ip);
            holder.bn_projection = convertView.findViewById(R.id.bn_projection);
            // Set only at inflation, because the tint and the click listener stay with the view
            // when it is reused for another row.
            holder.iv_icon.setColorFilter(COLOR_GRAY);
            holder.bn_projection.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // recycled rows must point at their current position
        holder.bn_projection.setTag(R.id.bn_projection, position);
        Device device = mList.get(position);
        if (device != null) {
            holder.iv_icon.setImageResource(DeviceUtils.getIconByDeviceType(device.deviceType));
            holder.tv_model.setText(device.model);
            // For ip "a" and deviceId "b" the row reads "a/b".
            holder.tv_ip.setText(device.ip+"/"+device.deviceId);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.bn_projection:
                    int position = (int) v.getTag(R.id.bn_projection);
                    // The stored position can be stale if the list shrank since the row was bound,
                    // so it is range-checked before use; any error in this handler is swallowed.
                    if (position >= 0 && position < mList.size()) {
                        Device device = mList.get(position);
                        // Without a registered listener the click is ignored.
                        if (onProjectionScreenListener != null) {
                            onProjectionScreenListener.onProjectionScreen(device, position);
                        }
                    }
                    break;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * index is the device's position in the adapter's list.
     */
    public interface OnProjectionScreenListener {
        void onProjectionScreen(Device device, int index);
    }

    public void setOnProjectionScreenListener(OnProjectionScreenListener listener) {
        this.onProjectionScreenListener = listener;
    }

    class ViewHolder {
        TextView tv_device_id, tv_model, tv_ip;
        ImageView iv_icon;
        Button bn_projection;
    }
}
