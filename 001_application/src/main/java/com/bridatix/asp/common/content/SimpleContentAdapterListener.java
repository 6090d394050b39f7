/*
 * Gives four ContentAdapterListener callbacks empty bodies, so a subclass overrides only the
 * data-set, load-failure or loaded events it cares about.
 */
package com.bridatix.asp.common.content;

public abstract class SimpleContentAdapterListener implements ContentAdapter.ContentAdapterListener {

    @Override
    public void onDataSetChanged(ContentAdapter<?> ida) {
    }

    @Override
    public void onDataSetInvalidated(ContentAdapter<?> ida) {
    }

    @Override
    public void onLoadFailed(ContentAdapter<?> ida) {
    }

    @Override
    public void onDataLoaded(ContentAdapter<?> ida) {
    }

}
