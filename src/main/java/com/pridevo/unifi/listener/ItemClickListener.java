/*
 * Generic callback invoked with the item that was clicked.
 */
package com.pridevo.unifi.listener;

public interface ItemClickListener<T> {

    void onItemClicked(T item);
}
