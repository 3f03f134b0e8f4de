package com.dradafen.usmart.timepicker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Wheel adapter whose item views are images. Every item shows the same itemImageResourceId, which
 * is set only when itemResourceId is TEXT_VIEW_ITEM_RESOURCE.
 */
public abstract class AbstractWheelImgAdapter extends AbstractWheelAdapter {
    // Default text color
    public static final int DEFAULT_TEXT_COLOR = 0xFF101010;

    // Label color
    public static final int LABEL_COLOR = 0xFF700070;

    // Default text size
    public static final int DEFAULT_TEXT_SIZE = 24;

    // Current context
    protected Context context;
    // Layout inflater
    protected LayoutInflater inflater;

    // Items resources
    protected int itemResourceId;



    // Items image view resources
    protected int itemImageResourceId;


    // Empty items resources
    protected int emptyItemResourceId;

    private int currentIndex = 0;

    /**
     * Each image view handed out is added once, including a null one. Nothing here removes
     * entries, so recycled views stay referenced.
     */
    private ArrayList<View> arrayList = new ArrayList<View>();

    public ArrayList<View> getTestViews(){
        return arrayList;
    }

    /**
     * Constructor
     * @param context the current context
     * @param itemResource the resource ID for a layout file to use when instantiating items views
     * @param itemImageResourceId the resource ID for an image view in the item layout
     * @param currentIndex the current item index
     */
    protected AbstractWheelImgAdapter(Context context, int itemResource, int itemImageResourceId,int currentIndex) {
        this.context = context;
        this.itemResourceId = itemResource;

        this.itemImageResourceId = itemImageResourceId;

        this.currentIndex = currentIndex;



        // The inflater is taken once from the constructor's context and reused for every item.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Gets resource Id for items views
     * @return the item resource Id
     */
    public int getItemResource() {
        return itemResourceId;
    }

    /**
     * Sets resource Id for items views
     * @param itemResourceId the resource Id to set
     */
    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }



    /**
     * Gets resource Id for empty items views
     * @return the empty item resource Id
     */
    public int getEmptyItemResource() {
        return emptyItemResourceId;
    }

    /**
     * Sets resource Id for empty items views
     * @param emptyItemResourceId the empty item resource Id to set
     */
    public void setEmptyItemResource(int emptyItemResourceId) {
        this.emptyItemResourceId = emptyItemResourceId;
    }

    /**
     * Returns null for an index outside 0 to getItemsCount()-1. It also returns null when
     * itemResourceId is NO_RESOURCE and no cached view is given. A cached view is reused, not
     * replaced.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index ==  currentIndex){
            View view = null;
            if (index >= 0 && index < getItemsCount()) {
                if (cachedView == null) {
                    cachedView = getView(itemResourceId, parent);
                }

                ImageView bgImageView = getImageView(cachedView, itemImageResourceId);
                if(!arrayList.contains(bgImageView)){
                    arrayList.add(bgImageView);
                }
                if (bgImageView != null) {
                    if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
                        configureImageView( bgImageView);
                    }

                }
                view = cachedView;
            }
            return view;
        }else{
            View view = null;
            if (index >= 0 && index < getItemsCount()) {
                if (cachedView == null) {
                    cachedView = getView(itemResourceId, parent);
                }

                ImageView bgImageView = getImageView(cachedView, itemImageResourceId);
                if(!arrayList.contains(bgImageView)){
                    arrayList.add(bgImageView);
                }
                if (bgImageView != null) {
                    if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
                        configureImageView(bgImageView);
                    }

                }
                view = cachedView;
            }
            return view;
        }

    }

    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getView(emptyItemResourceId, parent);
        }
        if (emptyItemResourceId == TEXT_VIEW_ITEM_RESOURCE
                && convertView instanceof TextView) {
            configureImageView((ImageView) convertView);
        }

        return convertView;
    }

    /**
     * Configures view before using in itemView
     *
     * @param view - the image view to configure
     */
    protected void configureImageView(ImageView view) {
        view.setImageResource(itemImageResourceId);
    }
    /**
     * With id 0 the view itself is used; any other id is looked up inside the view. A failed cast
     * becomes an IllegalStateException. The result is null when id is 0 and the view is not a
     * TextView, or when no child has the id.
     */
    private ImageView getImageView(View view, int id) {
        ImageView img = null;
        try {
            if (id == 0 && view instanceof TextView) {
                img = (ImageView) view;
            } else if (id != 0) {
                img = (ImageView) view.findViewById(id);
            }
        } catch (ClassCastException e) {
            Log.e("AbstractWheelAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "AbstractWheelAdapter requires the resource ID to be a TextView", e);
        }

        return img;
    }

    /**
     * Loads a  view from resource
     * @param resource the resource Id
     * @param parent the optional parent ViewGroup
     * @return the  view or null if resource is invalid
     */
    private View getView(int resource, ViewGroup parent) {
        // Generated layout IDs are positive, so the markers 0 and -1 cannot clash with a real
        // layout.
        switch (resource) {
            case NO_RESOURCE:
                return null;
            case TEXT_VIEW_ITEM_RESOURCE:
                return new ImageView(context);
            default:
                return inflater.inflate(resource, parent, false);
        }
    }

    // For no resource
    protected static final int NO_RESOURCE = 0;

    // Plain ImageView created as item view
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
}
