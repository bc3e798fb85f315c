/*
 * Shared I/O constants: the platform path separator and a UTF-8 charset that also serves as the
 * default.
 */
package app.io;

import java.io.File;
import java.nio.charset.Charset;

public abstract class IoConstants {

    public static final String separator = File.separator;

    public static final Charset utf8Charset = Charset.forName("UTF-8");

    public static final Charset defaultCharset = utf8Charset;
}
