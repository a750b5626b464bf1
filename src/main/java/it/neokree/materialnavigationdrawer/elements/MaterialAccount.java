package it.neokree.materialnavigationdrawer.elements;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * The account shown in the drawer's header: a title, a subtitle and a background image. The
 * header shows no photo, so the photo argument is not kept.
 */
public class MaterialAccount {

    private String title;
    private String subTitle;
    private Drawable background;

    public MaterialAccount(Resources resources, String title, String subTitle, Drawable photo, int background) {
        this.title = title;
        this.subTitle = subTitle;
        this.background = resources.getDrawable(background);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public Drawable getBackground() {
        return background;
    }
}
