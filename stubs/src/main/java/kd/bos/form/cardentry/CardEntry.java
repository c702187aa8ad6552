// Stand-in for the host platform's class CardEntry, used to run the plug-ins here.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;

/** A card entry: an entry grid shown as cards. selectCard is recorded (getSelectedCards). */
public class CardEntry extends EntryGrid {
    private final List<Integer> selectedCards = new ArrayList<>();

    public void selectCard(int row) {
        selectedCards.add(row);
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        }
    }

    public List<Integer> getSelectedCards() {
        return selectedCards;
    }
}
