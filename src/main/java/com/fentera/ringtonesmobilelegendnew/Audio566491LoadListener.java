package com.fentera.ringtonesmobilelegendnew;

// Receives the outcome of loading the metadata of an audio item.
final class Audio566491LoadListener implements MetadataFetchTask.ItemCallback
{
    // Members
    final Audio566491 activity;
    final AudioItem item;

    /**
     * Ctor
     */
    Audio566491LoadListener(Audio566491 activity, AudioItem set_var)
    {
        this.activity = activity;
        item = set_var;
    }

    /**
     * Called when loading failed; for the error codes -3 and -1 the
     * response is kept by the activity.
     *
     * @param responseString The response content.
     * @param exception      the error code.
     */
    @Override
    public final void onError(String responseString, int exception)
    {
        // Only for error codes -3 and -1 is the response kept; other errors are dropped without
        // any action.
        if ((exception == -3) ||
            (exception == -1))
        {
            activity.lastBadHtml = responseString;
        }
    }

    /**
     * Called with the loaded metadata.
     *
     * @param metadata the metadata.
     */
    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata)
    {
        activity.onTrackInfoLoaded(item, metadata);
    }
}
