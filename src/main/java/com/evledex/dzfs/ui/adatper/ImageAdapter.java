/*
 * Feeds a RecyclerView with photo thumbnails followed by one camera placeholder item. The images
 * list always ends with that placeholder; added photos go just before it, and the last position is
 * drawn as a camera icon. Selection is kept in a map keyed by PhotoInfo instance, and bindings
 * read it to set each item's selected mark. Clicks report the current layout position to a
 * listener, which decides what a tap means. Thumbnails load through Glide with StreamFileLoader
 * and XORBitmapDecoder, with disk caching off.
 */
package com.evledex.dzfs.ui.adatper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.StreamFileLoader;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.evledex.dzfs.R;
import com.evledex.dzfs.common.XORBitmapDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    private static final String TAG = "ImageAdapter";
    private final Context context;
    private List<PhotoInfo> images = new ArrayList<>();
    private Map<PhotoInfo, Boolean> selectedMap = new HashMap<>();

    /**
     * Defines no equals or hashCode, so selectedMap lookups and list indexOf/remove match only the
     * same instance.
     */
    public static class PhotoInfo {
        public PhotoInfo(int type, String path) {
            this.path = path;
            this.type = type;
        }

        public String path;
        public int type;
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public ImageAdapter(Context context) {
        this.context = context;
        // Seeds the placeholder that every insert and bind treats as the last item.
        images.add(new PhotoInfo(-1, "take_photo_holder"));
    }

    /**
     * Flips one item's selection and redraws only that item, found by instance in the images list.
     */
    public void toggleSelected(PhotoInfo path) {
        if (selectedMap.get(path) != null) {
            selectedMap.remove(path);
        } else {
            selectedMap.put(path, true);
        }
        notifyItemChanged(images.indexOf(path));
    }

    /**
     * Returns selected photos in HashMap order, which need not match display order.
     */
    public List<PhotoInfo> getSelectedPath() {
        List<PhotoInfo> result = new ArrayList<>();
        if (!selectedMap.isEmpty()) {
            Set<PhotoInfo> keys = selectedMap.keySet();
            for (PhotoInfo key : keys) {
                // Stored values are only ever true, so the null check guards against unboxing a
                // missing key.
                if (selectedMap.get(key) != null && selectedMap.get(key)) {
                    result.add(key);
                }
            }
        }
        return result;
    }

    public void addImagePath(PhotoInfo path) {
        // Both branches insert just before the placeholder: with only the placeholder the index is
        // 0, and [a, holder] plus b gives [a, b, holder].
        if (images.size() == 1) {
            images.add(0, path);
        } else {
            images.add(images.size() - 1, path);
        }
        notifyDataSetChanged();
    }

    public void removeImagePath(PhotoInfo path) {
        // Dropping the selection too keeps getSelectedPath from returning a photo no longer shown.
        selectedMap.remove(path);
        images.remove(path);
        notifyDataSetChanged();
    }

    public PhotoInfo getItem(int position) {
        return images.get(position);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext().getApplicationContext()).inflate(R.layout.item_photo_thumbnail, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The last position is always the placeholder.
        if (position == images.size() - 1) {
            // A photo load still pending on a recycled holder would later cover the camera icon.
            Glide.clear(holder.target);
            holder.target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.target.setImageResource(R.mipmap.camera);
            holder.tvSelected.setVisibility(View.INVISIBLE);
        } else {
            holder.target.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.tvSelected.setVisibility(View.VISIBLE);
            String imagePath = images.get(position).path;
            // Bitmaps go through XORBitmapDecoder without disk caching, and the file's
            // last-modified time is the cache signature, so a rewritten file with a new timestamp
            // is decoded again instead of served from cache.
            Glide.with(context)
                    .using(new StreamFileLoader(context))
                    .load(new File(imagePath))
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .decoder(new XORBitmapDecoder(context))
                    .signature(new StringSignature(String.valueOf(new File(imagePath).lastModified())))
                    .into(new BitmapImageViewTarget(holder.target));
            // Set on every bind because holders are reused and would otherwise keep another item's
            // mark.
            Boolean selected = selectedMap.get(images.get(position));
            if (selected != null && selected) {
                holder.tvSelected.setSelected(true);
            } else {
                holder.tvSelected.setSelected(false);
            }
        }
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time, so it reflects items inserted or removed
                    // since binding.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, pos);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSelected;
        ImageView target;

        public ViewHolder(View itemView) {
            super(itemView);
            target = itemView.findViewById(R.id.ivPhoto);
            tvSelected = itemView.findViewById(R.id.tvSelected);
        }
    }
}
