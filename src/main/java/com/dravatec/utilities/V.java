package com.dravatec.utilities;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Typed findViewById shortcuts, looked up in an activity's content view or below a view. Each
 * returns null when no view has the id, and throws ClassCastException when the view found is of
 * another type.
 */
public final class V {

    private V() {
    }

    public static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static View view(View parent, int id) {
        return parent.findViewById(id);
    }

    public static TextView textView(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    public static TextView textView(View parent, int id) {
        return (TextView) parent.findViewById(id);
    }

    public static Button button(Activity activity, int id) {
        return (Button) activity.findViewById(id);
    }

    public static Button button(View parent, int id) {
        return (Button) parent.findViewById(id);
    }

    public static ListView listView(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    public static ImageView imageView(View parent, int id) {
        return (ImageView) parent.findViewById(id);
    }

    public static Spinner spinner(Activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    public static CheckBox checkBox(View parent, int id) {
        return (CheckBox) parent.findViewById(id);
    }
}
