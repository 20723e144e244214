// Stand-in for the host's class: a binder written to or read from a .hda file.
package intradoc.resource;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class ResourceUtils {
  /** Writes the binder, or reads it when the file exists; a missing file is an error only when
   * mustExist. */
  public static void serializeDataBinder(String dir, String file, DataBinder binder,
      boolean isWrite, boolean mustExist) throws ServiceException {
    File path = new File(dir, file);
    try {
      if (isWrite) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path),
            StandardCharsets.UTF_8)) {
          binder.send(writer);
        }
      } else if (path.exists()) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            new FileInputStream(path), StandardCharsets.UTF_8))) {
          binder.receive(reader);
        }
      } else if (mustExist) {
        throw new ServiceException(LocaleUtils.encodeMessage("csFileMissing", null, path));
      }
    } catch (IOException e) {
      throw new ServiceException(e);
    }
  }
}
