// Stand-in for the Localization library (not served): the locale-change listener interface alone.
package com.akexorcist.localizationactivity.core;

public interface OnLocaleChangedListener {
    void onBeforeLocaleChanged();
    void onAfterLocaleChanged();
}
