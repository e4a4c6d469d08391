/*
 * Builds multipart body parts that stream a file's contents, with the length taken from the file's
 * size when the part is made. The factories check that the file exists and trim the part name.
 * When no usable file name is given they fall back to the file's own name.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Represents a file-backed HTTP message body part for a multipart request.
 * 
 */
public class HttpFileInputStreamPart extends HttpInputStreamPart {

  private HttpFileInputStreamPart(final String name, final String fileName,
      final InputStream input, final long inputLength) {
    super(name, fileName, input, inputLength);
  }

  private HttpFileInputStreamPart(final String name, final String fileName,
      final InputStream input, final long inputLength,
      final String contentType) {
    super(name, fileName, input, inputLength, contentType);
  }

  public static HttpFileInputStreamPart create(final String name,
      final String fileName, final File file) throws FileNotFoundException {
    return create(name, fileName, file, DEFAULT_CONTENT_TYPE);
  }

  public static HttpFileInputStreamPart create(final String name,
      final String fileName, final File file, final String contentType)
      throws FileNotFoundException {
    // The existence check runs first, so a missing file fails with its absolute path; the name
    // checks are asserts and run only when assertions are enabled.
    if (!file.exists()) {
      throw new FileNotFoundException(file.getAbsolutePath());
    }
    assert name != null : "Name must be specified.";
    final String nameTrimmed = name.trim();
    assert nameTrimmed.length() > 0 : "Name must be specified.";

    String fileNameTrimmed = fileName;
    if (fileNameTrimmed != null) {
      fileNameTrimmed = fileNameTrimmed.trim();
    }
    // A null or blank fileName, such as '  ' for /tmp/a.csv, becomes 'a.csv'.
    if (fileNameTrimmed == null || fileNameTrimmed.length() == 0) {
      fileNameTrimmed = file.getName();
    }

    // The file is opened here, and its length is read at this moment, so later growth of the file
    // is not reflected in the part's length.
    return new HttpFileInputStreamPart(nameTrimmed, fileNameTrimmed,
        new BufferedInputStream(new FileInputStream(file)), file.length(),
        contentType);
  }

}
