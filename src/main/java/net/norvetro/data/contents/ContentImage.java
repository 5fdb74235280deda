/*
 * Image content: passes ContentType.IMAGE with the URL, external and volatile flags to Content,
 * and adds a crop-preferred flag included in equality.
 */
package net.norvetro.data.contents;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import net.norvetro.data.Content;
import net.norvetro.data.ContentType;

@Data @EqualsAndHashCode(callSuper = true)
public final class ContentImage extends Content {
    private final boolean cropPreferred;
    public ContentImage(@NonNull String dataUrl, boolean external, boolean cropPreferred, boolean volatileFlag) {
        super(ContentType.IMAGE, dataUrl, external, volatileFlag);
        this.cropPreferred = cropPreferred;
    }
}
