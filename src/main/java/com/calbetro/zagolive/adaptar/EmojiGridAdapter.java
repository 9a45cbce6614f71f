/*
 * Shows emoji items in a grid with an image and a name, and reports taps to an optional listener
 * set after construction. setItems copies the given entries into the adapter's own list and
 * redraws all rows. Each bind resolves the image URL, then picks a loader by file extension: SVGA
 * files play through SVGAManager, SVG files load through Glide as a PictureDrawable with a
 * software-layer listener, and anything else loads as a plain Glide image.
 */
package com.calbetro.zagolive.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.room.model.EmojiItem;
import com.calbetro.zagolive.utils.SVGAManager;
import com.calbetro.zagolive.utils.SvgSoftwareLayerSetter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.opensource.svgaplayer.SVGAImageView;

import java.util.ArrayList;
import java.util.List;

public class EmojiGridAdapter extends RecyclerView.Adapter<EmojiGridAdapter.ViewHolder> {

    public interface OnEmojiClickListener {
        void onEmojiClick(EmojiItem item);
    }

    private final List<EmojiItem> items = new ArrayList<>();
    private OnEmojiClickListener listener;
    private final Context context;

    public EmojiGridAdapter(Context context) {
        this.context = context;
    }

    public void setOnEmojiClickListener(OnEmojiClickListener l) {
        this.listener = l;
    }

    /**
     * Clearing first means a null argument leaves the grid empty rather than keeping the old
     * items.
     */
    public void setItems(List<EmojiItem> data) {
        items.clear();
        if (data != null)
            items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_emoji_grid, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EmojiItem item = items.get(position);
        String url = item.getImageUrl();
        // Relative paths get the GIFT_URL base prefixed, e.g. "a.svga" becomes GIFT_URL +
        // "a.svga"; URLs starting with "http" in any case are kept; only a null short URL falls
        // back to the full URL.
        if (url != null && !url.toLowerCase().startsWith("http")) {
            url = com.calbetro.zagolive.network.room.ApiClient.GIFT_URL + url;
        } else if (url == null) {
            url = item.getImageUrlFull();
        }

        // Stopping first keeps a recycled view from going on with the animation of the item it
        // showed before.
        holder.img.stopAnimation();
        if (url != null) {
            // Extension checks ignore case.
            if (url.toLowerCase().endsWith(".svga")) {
                SVGAManager.getInstance(context).playAnimation(url, holder.img, null);
            } else if (url.toLowerCase().endsWith(".svg")) {
                Glide.with(context)
                        .as(android.graphics.drawable.PictureDrawable.class)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new SvgSoftwareLayerSetter())
                        .into(holder.img);
            } else {
                Glide.with(context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.img);
            }
        } else {
            // With no URL at all, any pending Glide request is cancelled and the image and tag are
            // cleared, so the row shows nothing left over from the old item.
            Glide.with(context).clear(holder.img);
            holder.img.setTag(null);
            holder.img.setImageDrawable(null);
        }
        // A null name sets empty text rather than leaving the name of a recycled row.
        if (item.getName() != null) holder.name.setText(item.getName());
        else holder.name.setText("");
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onEmojiClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        SVGAImageView img;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.emojiItemImg);
            name = itemView.findViewById(R.id.emojiItemName);
        }
    }
}
