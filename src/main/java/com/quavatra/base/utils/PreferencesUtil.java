package com.quavatra.base.utils;

import com.quavatra.base.util.PrefsHelper;

/**
 * Older name of PrefsHelper: the same store.
 */
public class PreferencesUtil extends PrefsHelper {
}
