/*
 * Callback interface whose single method receives the MaterialSection that was selected.
 */
package it.neokree.materialnavigationdrawer.elements.listeners;

import it.neokree.materialnavigationdrawer.elements.MaterialSection;

public interface MaterialSectionSelectionListener {
    public void onSelectSection(MaterialSection section);
}
