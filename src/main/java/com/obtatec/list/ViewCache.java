/*
 * Holds a row's views, stored as the row view's tag for reuse.
 */
package com.obtatec.list;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewCache {
    ImageView contactPhoto;
    TextView weiboName;
    TextView contactName;
    CheckBox selectCheckBox;
}
