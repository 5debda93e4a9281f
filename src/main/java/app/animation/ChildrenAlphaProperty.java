/*
 * Float property that fades every child of a ViewGroup together for property animators; the last
 * value set is kept in a view tag so reads return it.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import jp.or.lorvonia.gifu.snowremovesupport.R;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
    public static final Property<ViewGroup, Float> CHILDREN_ALPHA =
            new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public Float get(ViewGroup group) {
        Float tag = (Float) group.getTag(R.id.children_alpha_tag);
        // A group whose tag was never set reads as fully opaque, 1.
        return tag != null ? tag : 1f;
    }

    @Override
    public void set(ViewGroup group, Float value) {
        float alpha = value;
        group.setTag(R.id.children_alpha_tag, alpha);
        int childCount = group.getChildCount();
        // Only the current children are updated; children added later keep their own alpha.
        for (int i = 0; i < childCount; i++) {
            group.getChildAt(i).setAlpha(alpha);
        }
    }
}
