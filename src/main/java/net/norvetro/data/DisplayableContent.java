/*
 * Wraps a Content with the URL to display it from, and rejects at construction any localUrl that
 * does not match the content's external flag.
 */
package net.norvetro.data;

import android.support.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@EqualsAndHashCode
public abstract class DisplayableContent {
    @NonNull @Getter final Content content;
    @Nullable final String localUrl;
    public DisplayableContent(@NonNull Content content, @Nullable String localUrl) {
        this.content = content;
        // External content has no local copy; any other content must have one.
        if(content.isExternal() && localUrl != null)
            throw new IllegalArgumentException("localUrl");
        if(!content.isExternal() && localUrl == null)
            throw new IllegalArgumentException("localUrl");
        this.localUrl = localUrl;
    }
    public ContentType getContentType() {
        return content.getType();
    }
    public boolean isLocal() {
        return !content.isExternal();
    }
    public boolean isTransient() {
        return content.isVolatil();
    }
    /**
     * External content is built with a null localUrl, so this returns content.getDataUrl(); for
     * any other content it returns the non-null localUrl checked in the constructor.
     */
    public String getUrl() {
        return isLocal() ? localUrl : content.getDataUrl();
    }
}
