/*
 * List adapter that renders Mem items as cards, keeping the list plus a set of ids used to reject
 * repeats when allowDuplicates is false. getView inflates a card or reuses one whose tag holds a
 * ViewHolder, then calls update with per-item hooks (info, foldConner, forceFoldConner,
 * alwaysShowLabel) that subclasses override. update resets the recycled card, shows either a
 * person avatar or a play marker, loads the poster through Fresco with a low-resolution preview,
 * and fills the rating text.
 */
package obmevio.omega.fragments;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import obmevio.common.R;
import obmevio.omega.Json;
import obmevio.omega.model.C;
import obmevio.omega.model.Mem;
import obmevio.omega.utils.Logs;
import obmevio.omega.widget.Card;

abstract public class AdapterList extends BaseAdapter {
    public static final String TAG = "adapter_list";

    public static class ViewHolder {
        public ViewHolder(final View view) {
            labelView = view.findViewById(R.id.label);
            posterView = view.findViewById(R.id.poster);
            posterView.setAspectRatio(0.7f);
            tLT = view.findViewById(R.id.textLeftTop);
            tLB = view.findViewById(R.id.textLeftBottom);
            readyToPlay = view.findViewById(R.id.readyToPlay);
            avatar = view.findViewById(R.id.person);
            // The holder stores itself as the view's tag, and getView reads it back when the view
            // is recycled.
            view.setTag(this);
        }

        protected final Card posterView;
        final ImageView avatar;
        final ImageView readyToPlay;
        protected final TextView tLT;
        protected final TextView tLB;
        protected final TextView labelView;
        protected String label(Mem mem) {
            return  mem.label();
        }
        public void update(Mem mem, String info, boolean fold_conner, boolean forceFoldConner, boolean alwaysShowLabel) {

            // A null item shows the placeholder image with empty texts and both markers hidden.
            if (mem == null) {

                posterView.setImageURI("https://images.example/pics/no_visual.png");
                labelView.setText("");
                if (tLB != null) tLB.setText("");
                if (tLT != null) tLT.setText("");
                avatar.setVisibility(View.GONE);
                readyToPlay.setVisibility(View.GONE);
                return ;
            }



            // Both markers are hidden first because the view may be recycled from another item;
            // the JSON then decides which one, if any, comes back.
            avatar.setVisibility(View.GONE);
            readyToPlay.setVisibility(View.GONE);
            // An item carrying a person shows that person's avatar when the person has a visual;
            // otherwise the play marker appears if the item has film links.
            if (mem.json().has("person")) {
                Mem person = Mem.Companion.of(mem.json().path("person"));
                if (person.haveVisual()) {
                    Glide.with(avatar.getContext().getApplicationContext())
                            .load(person.visualAvatar())
                            .into(avatar)
                    ;
                    avatar.setVisibility(View.VISIBLE);
                }
            } else {
                if (readyToPlay != null) {
                    if (mem.haveFilmLinks()) {
                        readyToPlay.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (labelView != null) {
                String labelText = label(mem);
                labelView.setText(labelText);
                labelView.setVisibility(View.VISIBLE);
                // Longer labels get smaller text: a 20-character label uses 12sp, while a
                // 15-character one stays at 14sp.
                if (labelText.length() > 15) {
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                } else {
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
             }
            // The preview comes from visualClass(null) and the full image from visual(); passing
            // the old controller lets Fresco reuse it for the recycled view.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setLowResImageRequest(ImageRequest.fromUri(mem.visualClass(null)))
                        .setImageRequest(ImageRequest.fromUri(mem.visual()))
                        .setOldController(posterView.getController())
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                            super.onFinalImageSet(id, imageInfo, animatable);
                            if (labelView == null) return;

                            // Once the poster is set, the label is hidden unless the item has no
                            // visual or the adapter always shows labels.
                            if (!mem.haveVisual() || alwaysShowLabel) {
                                labelView.setVisibility(View.VISIBLE);
                            } else {
                                labelView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            super.onFailure(id, throwable);
                            if (labelView == null) return;
                            labelView.setVisibility(View.VISIBLE);
                        }

                    })
                        .build();
            posterView.setController(controller);
            // Perception is passed only when the adapter folds corners, otherwise null.
            posterView.perception(fold_conner ? mem.perception() : null);
            if (forceFoldConner) {
                posterView.foldConner();
            }
            if (tLB != null) {
                // Cleared first so the fallback below runs only when the first field produced no
                // rating; the fallback takes element 0 of the second field and prefixes its source
                // name.
                tLB.setText("");
                processRating(tLB,mem.json().path("h8J4I1DeTc2RBZEc1J4jWg").asText(null),false);
                if (TextUtils.isEmpty(tLB.getText())) {
                    processRating(tLB,mem.json().path("mw93ObbCQ82AjKRN-q_GMw").path(0).asText(null),true);
                }
            }
            if (tLT != null) {
                tLT.setText(info);
            }
        }
        /**
         * Any parse failure, or a rating of 0 or less, leaves tLB unchanged.
         */
        private void processRating(TextView tLB,String json,boolean isSource) {
            JsonNode node = null;
            try {
                node = Json.INSTANCE.unserialize(json);
                if (node == null) return;
            } catch (Exception e) {
                Logs.e(this,e);
                return;
            }
            try {
                float rating = Float.parseFloat(node.path("rating").asText("0"));
                if (rating > 0) {
                    String source = "";
                    if (isSource) {
                        source = C.name(node.path("source").asText(""), "");
                    }
                    // Rounds to one decimal: 7.46 becomes round(74.6)=75, then 7.5; with a source
                    // name x the text is x: 7.5.
                    tLB.setText(((source.isEmpty()) ? "" : source + ": ") + (Math.round(rating * 10f) / 10f));
                }

            } catch (Exception e) {}
        }
    }

    public List<Mem> list;
    private Context context;
    public AdapterList(Context context, List<Mem> list) {
        this.context = context.getApplicationContext();
        this.list = list;
        // The id set starts with capacity 1000 for an empty list, else the list size, and records
        // the ids already present.
        ids = new HashSet<>((list.isEmpty()) ? 1000 : list.size());
        for (Mem item : list)
            ids.add(item.id());
    }
    public boolean allowDuplicates = true;
    /**
     * While allowDuplicates is true, items are appended without recording their ids; when it is
     * false, an item is added only if its id was not yet in the set.
     */
    public void add(Mem item) {
        if (allowDuplicates) {
            list.add(item);
        } else {
            if (ids.add(item.id()))
                list.add(item);
        }
    }
    public void addAll(Collection<Mem> _list) {
        for (Mem item : _list) {
            add(item);
        }
    }
    public void remove(Mem o) {
        // Drops the id from the set and the first equal item from the list.
        ids.remove(o.id());
        list.remove(o);
    }

    public HashSet<String> ids;
    public boolean foldConner() {
        return true;
    }
    public boolean forceFoldConner(Mem mem) {return false;}

    public void reset() {
        list.clear();
        ids.clear();

    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Mem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String info(Mem mem) {
        return "";
    }

    public boolean alwaysShowLabel() {
        return false;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;
        if (view == null) {
            // Inflates with the application context captured in the constructor, not the parent's
            // context.
            view = LayoutInflater.from(context).inflate(R.layout.card_view, parent, false);
            holder = new ViewHolder(view);
         } else {
            holder = (ViewHolder)view.getTag();
        }
        Mem mem = getItem(position);
        holder.update(mem, info(mem),foldConner(),forceFoldConner(mem),alwaysShowLabel());
        return view;
    }
}
