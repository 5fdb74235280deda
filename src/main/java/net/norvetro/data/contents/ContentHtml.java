/*
 * HTML content: passes ContentType.HTML with the URL, external and volatile flags to Content, and
 * adds an interactive flag included in equality.
 */
package net.norvetro.data.contents;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import net.norvetro.data.Content;
import net.norvetro.data.ContentType;

@Data @EqualsAndHashCode(callSuper = true)
public final class ContentHtml extends Content {
    private final boolean interactive;
    public ContentHtml(@NonNull String dataUrl, boolean external, boolean interactive, boolean volatileFlag) {
        super(ContentType.HTML, dataUrl, external, volatileFlag);
        this.interactive = interactive;
    }
}
