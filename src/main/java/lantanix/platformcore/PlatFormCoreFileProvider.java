/*
 * A FileProvider subclass that adds no behaviour and only calls the base constructor.
 */
package lantanix.platformcore;

import androidx.core.content.FileProvider;

public class PlatFormCoreFileProvider extends FileProvider {

    /**
     * 构造FileProvider实例。
     */
    public PlatFormCoreFileProvider() {
        super();
    }
}
