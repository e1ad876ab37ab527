/*
 * Moves the header RelativeLayout along with an AppBarLayout in a CoordinatorLayout:
 * layoutDependsOn picks the app bar, and each change of it resets the header's vertical
 * translation.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Translates the header of the app with the scrolling
 * on the content.
 */
public class CustomBehavior extends CoordinatorLayout.Behavior<RelativeLayout>
{
  /**
   * -1 means the height has not yet been read; it is taken from the child on the first change and
   * then kept.
   */
  private int headerHeight = -1;

  public CustomBehavior(Context context, AttributeSet attrs) 
  { super (context, attrs); }

  @Override
  public boolean layoutDependsOn(
    CoordinatorLayout parent,
    RelativeLayout child,
    View dependency)
  {
    // Dependent on AppBarLayout, so we know when it scrolls
    return dependency instanceof AppBarLayout;
  }

  @Override
  public boolean onDependentViewChanged(
    CoordinatorLayout parent,
    RelativeLayout child,
    View dependency)
  {
    if (headerHeight == -1)
    {
      RelativeLayout wrapper_header = child;
      headerHeight = wrapper_header.getHeight();
    }
    // Y position of AppBarLayout
    float y = dependency.getY();
    // How much this header layout should move
    float translationY = -headerHeight * (y/headerHeight);
    // Move it
    child.setTranslationY (translationY);

    return true;
  }
}
