/*
 * Holds a list of Account objects picked by the user, matched by accountId rather than by
 * reference, so toggle and contains treat two Account objects with equal ids as the same entry.
 */
package com.fenvotra.mobileeconomist;

import java.util.ArrayList;

public class AccountSelection {
    public ArrayList nodes = new ArrayList();

    public int count() {
        return nodes.size();
    }

    public Account nodeAt(int index) {
        return (Account)this.nodes.get(index);
    }

    /**
     * Removes the first entry with the same accountId and stops there; only when none matches is
     * node appended.
     */
    public void toggle(Account node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (((Account)nodes.get(i)).accountId == node.accountId) {
                nodes.remove(i);
                return;
            }
        }
        
        nodes.add(node);
    }

    public void addAll(ArrayList list) {
        for (int i = 0; i < list.size(); i++) {
            nodes.add((Account)list.get(i));
        }
    }

    public void clear() {
        nodes.clear();
    }

    public boolean contains(Account node) {
        boolean r = false;

        for (int i = 0; i < nodes.size(); i++) {
            if (((Account)nodes.get(i)).accountId == node.accountId) {
                r = true; break;
            }
        }

        return r;
    }
}
