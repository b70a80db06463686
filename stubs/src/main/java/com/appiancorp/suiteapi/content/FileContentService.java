// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.content;

import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The host's content kept as files under one directory: folders, and documents whose versions are files. */
public class FileContentService implements ContentService {
  private final File directory;
  private final AtomicLong nextId = new AtomicLong(1);
  private final Map<Long, Content> items = new ConcurrentHashMap<>();

  public FileContentService(File directory) {
    this.directory = directory;
    directory.mkdirs();
  }

  /** Creates a folder, as a user of the host would, and answers its id. */
  public Long createFolder(String name) {
    Content folder = new Content();
    folder.setId(nextId.getAndIncrement());
    folder.setName(name);
    folder.setType(2);
    items.put(folder.getId(), folder);
    return folder.getId();
  }

  /**
   * The version argument is ignored in this stub, which returns the single stored item, unlike the
   * host's content service, which returns the version asked for.
   */
  @Override
  public Content getVersion(Long id, Integer version) throws InvalidContentException {
    Content content = items.get(id);
    if (content == null) {
      throw new InvalidContentException("No content with id " + id);
    }
    return content;
  }

  /**
   * Version and includeExpired are ignored in this stub, which always copies the latest stored
   * document, unlike the host, which answers the version asked for.
   */
  @Override
  public Document[] download(Long id, Integer version, Boolean includeExpired) throws InvalidContentException {
    Document stored = document(id);
    Document copy = new Document(stored.getParent(), stored.getName(), stored.getExtension());
    copy.setId(id);
    copy.setDescription(stored.getDescription());
    copy.setInternalFilename(stored.getInternalFilename());
    copy.setSize((int) new File(stored.getInternalFilename()).length());
    return new Document[] {copy};
  }

  @Override
  public Approval createVersion(Content content, Integer unique) throws InvalidContentException {
    Document stored = document(content.getId());
    stored.setInternalFilename(newFileName(stored.getId(), stored.getExtension()));
    return new Approval(new Long[] {stored.getId()}, new Long[0]);
  }

  @Override
  public String getInternalFilename(Long id) throws InvalidContentException {
    return document(id).getInternalFilename();
  }

  @Override
  public ContentOutputStream upload(Document document, Integer unique) throws InvalidContentException, IOException {
    Document stored = store(document);
    return new ContentOutputStream(this, stored.getId(), null, stored.getInternalFilename());
  }

  @Override
  public ContentUploadOutputStream uploadDocument(Document document, Integer unique)
      throws InvalidContentException, IOException {
    Document stored = store(document);
    return new ContentUploadOutputStream(this, stored.getId(), stored.getInternalFilename());
  }

  private Document store(Document document) throws InvalidContentException {
    Content parent = items.get(document.getParent());
    if (parent == null || parent.getType() != 2) {
      throw new InvalidContentException("No folder with id " + document.getParent());
    }
    Document stored = new Document(document.getParent(), document.getName(), document.getExtension());
    stored.setId(nextId.getAndIncrement());
    stored.setDescription(document.getDescription());
    stored.setInternalFilename(newFileName(stored.getId(), stored.getExtension()));
    items.put(stored.getId(), stored);
    return stored;
  }

  private Document document(Long id) throws InvalidContentException {
    Content content = items.get(id);
    if (!(content instanceof Document)) {
      throw new InvalidContentException("No document with id " + id);
    }
    return (Document) content;
  }

  private String newFileName(Long id, String extension) {
    String suffix = extension == null || extension.isEmpty() ? "" : "." + extension;
    File file = new File(directory, id + suffix);
    for (int version = 2; file.exists(); version++) {
      file = new File(directory, id + "_v" + version + suffix);
    }
    return file.getPath();
  }
}
