/*
 * Vertical column, aligned to the end, that adds its own main button after the children from the
 * layout. That button toggles whether the other children are visible and rotates itself to show
 * the state. Expanding and collapsing call the optional listener, and the expanded flag is saved
 * and restored with the view state.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A column of action buttons (its children) under a main "+" button that expands and collapses
 * them.
 */
public class FloatingActionsMenu extends LinearLayout {

    public interface OnMenuToggleListener {
        void onMenuExpanded();
        void onMenuCollapsed();
    }

    /**
     * Starts collapsed, so applyState in onFinishInflate hides every action child.
     */
    private boolean expanded = false;
    private OnMenuToggleListener toggleListener;
    private com.google.android.material.floatingactionbutton.FloatingActionButton mainButton;

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Created after inflation, so it is added last and sits at the bottom of the column, below
        // the actions.
        mainButton = new com.google.android.material.floatingactionbutton.FloatingActionButton(getContext());
        mainButton.setImageResource(android.R.drawable.ic_input_add);
        // Expanding is done inline; collapsing goes through collapse, which also notifies the
        // listener.
        mainButton.setOnClickListener(v -> {
            if (expanded) {
                collapse();
            } else {
                expanded = true;
                applyState();
                if (toggleListener != null) {
                    toggleListener.onMenuExpanded();
                }
            }
        });
        addView(mainButton);
        applyState();
    }

    /**
     * Hides or shows every child except the main button.
     */
    private void applyState() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mainButton) {
                child.setVisibility(expanded ? VISIBLE : GONE);
            }
        }
        if (mainButton != null) {
            // A 45-degree turn makes the plus sign read as a cross.
            mainButton.setRotation(expanded ? 45 : 0);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Does nothing, and does not call the listener, when already collapsed.
     */
    public void collapse() {
        if (expanded) {
            expanded = false;
            applyState();
            if (toggleListener != null) {
                toggleListener.onMenuCollapsed();
            }
        }
    }

    /**
     * Collapses without animation; this menu does not animate, so it is the same as collapse.
     */
    public void collapseImmediately() {
        collapse();
    }

    public void setOnFloatingActionsMenuUpdateListener(OnMenuToggleListener listener) {
        toggleListener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent state is wrapped inside a Bundle together with the flag.
        Bundle state = new Bundle();
        state.putParcelable("SUPER_STATE", super.onSaveInstanceState());
        state.putBoolean("EXPANDED", expanded);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above. The expansion is restored without
        // calling the listener, and only the inner parent state goes to super.
        Bundle bundle = (Bundle) state;
        expanded = bundle.getBoolean("EXPANDED");
        applyState();
        super.onRestoreInstanceState(bundle.getParcelable("SUPER_STATE"));
    }
}
