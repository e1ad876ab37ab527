/*
 * Gives AbstractSelectionAdapter its AyaLists selection and passes every other constructor
 * argument on to it. The selection is held in a field that getSelection reads and setSelection
 * replaces.
 */
package app.quran.adapters;

import android.content.Context;

import app.ayah.model.AyaLists;

public class ReaderSelectionAdapter extends AbstractSelectionAdapter {
    private AyaLists selection;

    public ReaderSelectionAdapter(Context context, SelectionListener listener,
                                  int suraNumber, boolean includeOverlay,
                                  int selectionState, AyaLists selection,
                                  int lastPosition) {
        super(context, listener, suraNumber, includeOverlay, selectionState, lastPosition);
        this.selection = selection;
    }

    @Override
    public AyaLists getSelection() {
        return selection;
    }

    @Override
    public void setSelection(AyaLists selection) {
        this.selection = selection;
    }

    @Override
    public void reset() {
    }
}
