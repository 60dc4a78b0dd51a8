/*
 * Callback CollapsePanel invokes when a leftward swipe on its handle requests expansion.
 */
package com.solmetia.edge.overlay;

public interface ExpandListener {

    public void onExpand();

}
