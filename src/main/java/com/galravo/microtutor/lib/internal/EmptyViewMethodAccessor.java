/*
 * Contract for views that accept an empty view through two separate setters.
 */
package com.galravo.microtutor.lib.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {
  void setEmptyView(View emptyView);
  void setEmptyViewInternal(View emptyView);
}
