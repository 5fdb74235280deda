package net.norvetro.data.displayable_contents;

import android.support.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import net.norvetro.data.DisplayableContent;
import net.norvetro.data.contents.ContentHtml;

@EqualsAndHashCode(callSuper = true)
@ToString
public final class DisplayableContentHtml extends DisplayableContent {
    /**
     * @param localUrl Must be non null if content is non external
     */
    public DisplayableContentHtml(@NonNull ContentHtml content, @Nullable String localUrl) {
        // The base constructor also rejects a non-null localUrl for external content, not only a
        // missing one.
        super(content, localUrl);
    }
}
