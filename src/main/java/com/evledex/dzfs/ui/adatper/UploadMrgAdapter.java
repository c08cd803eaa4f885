/*
 * Backs a ListView of bills, showing customer name, bill ID, creation time and upload time for
 * each. setData copies the given list into the adapter's own list and refreshes, so later changes
 * to the caller's list appear only after another setData call. Rows reuse recycled views through a
 * tagged holder.
 */
package com.evledex.dzfs.ui.adatper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evledex.dzfs.R;
import com.evledex.dzfs.db.BillInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UploadMrgAdapter extends BaseAdapter {

    private List<BillInfo> data = new ArrayList<>();
    private LayoutInflater layoutInflater;


    public UploadMrgAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    public void setData(List<BillInfo> billInfos) {
        // Replaces the contents rather than keeping the caller's list, so both lists can change
        // independently.
        data.clear();
        data.addAll(billInfos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One formatter is shared by all instances, and times are shown to the millisecond.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new row is inflated only when there is no recycled view; otherwise its holder is taken
        // from the tag.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_upload, parent, false);
            vh.tvName = convertView.findViewById(R.id.tvName);
            vh.tvId = convertView.findViewById(R.id.tvId);
            vh.tvCreateTime = convertView.findViewById(R.id.tvCreateTime);
            vh.tvUploadTime = convertView.findViewById(R.id.tvUploadTime);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        BillInfo info = data.get(position);
        // Every field is set on every call so a recycled row shows no text from its previous bill.
        vh.tvName.setText("客户：" + info.getCustomName());
        vh.tvId.setText("ID：" + info.getBillId());
        vh.tvCreateTime.setText("创建时间：" + formatDate(info.getCreateTime()));
        vh.tvUploadTime.setText("上传时间：" + formatDate(info.getUploadTime()));

        return convertView;
    }

    /**
     * A null date, such as a bill with no upload time yet, gives an empty string; a formatting
     * exception also yields an empty string.
     */
    private static String formatDate(Date date) {
        String result = "";
        try {
            result = date == null ? "" : format.format(date);
        } catch (Exception e) {

        }
        return result;
    }

    private static class ViewHolder {
        TextView tvName;
        TextView tvId;
        TextView tvCreateTime;
        TextView tvUploadTime;
    }
}
