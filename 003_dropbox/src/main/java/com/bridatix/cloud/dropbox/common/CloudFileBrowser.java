/*
 * Presents one CloudDirectory as a filtered, sorted, selectable list for the ASPFileBrowser
 * interface. init resolves the directory, falling back to the storage's files or app directory,
 * and registers it with the storage. It then builds the filtered list and sorts it, and the list
 * must exist before any index-based call. Each index given to getFile, setSelected or isSelected
 * refers to that sorted filtered list, not to the directory's own order. Selection state lives in
 * FilteredFile wrappers, which refuse directories and keep the shared selectedCount in step.
 * SelectedIterator walks and removes selected entries, and isAllSelected compares the count with
 * the number of non-directory entries.
 */
package com.bridatix.cloud.dropbox.common;

import android.database.DataSetObserver;
import android.util.Log;

import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSortType;

import java.io.IOException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CloudFileBrowser implements ASPFileBrowser<CloudFile> {

   CloudDirectory directory;
   /**
    * Wrappers for the entries that passed the filter, kept in sorted order; null before init and
    * after destroy.
    */
   List<FilteredFile> filtered;
   Set<DataSetObserver> observers;
   /**
    * The number of wrappers whose selected flag is true; only FilteredFile.setSelected changes it,
    * apart from resets in doFilter and destroy.
    */
   int selectedCount = 0;
   ASPFileSortType fileSortType = ASPFileSortType.values()[0];
   /**
    * The number of directories in filtered; they can never be selected, so isAllSelected and
    * lookForNext subtract or compare against it.
    */
   int directoryCount = 0;
   final CloudStorageBase<? extends CloudContext> cloudStorage;

   public CloudFileBrowser(CloudStorageBase<? extends CloudContext> cloudStorage) {
      this.cloudStorage = cloudStorage;
   }

   /**
    * A given file must be a directory, or an IOException is thrown. A null file falls back to the
    * storage's files directory, then to its app directory. The order matters: setDirectory must
    * run first because doFilter throws if no directory is set, and sorting works on the list that
    * doFilter builds.
    */
   @Override
   public void init(CloudFile directory, ASPFileSortType fileSortType, String filter, boolean netCheckRequired) throws InterruptedException, IOException {
	  Log.i("testtest", ">>> CloudFileBrowser - init !!! " + directory + " ;;; forceRelaod : " + netCheckRequired );
	  
	  if (directory != null) {
	        if (!directory.isDirectory()) {
	           throw new IOException("not a directory");
	        }
	     } else {
	        directory = cloudStorage.getFilesDirectory();
	        if (directory == null)
	            directory = cloudStorage.getAppDirectory();
	     }
	     
	  // For a passed-in file, the isDirectory check above means it is a CloudDirectory, since
	  // CloudFile.isDirectory tests exactly that type.
	  setDirectory((CloudDirectory) directory);

      doFilter(filter, netCheckRequired);
      sort(fileSortType);
   }

   /* (non-Javadoc)
    * @see java.lang.Object#finalize()
    */
   @Override
   protected void finalize() throws Throwable {
      // Clears the list when the object is garbage-collected.
      destroy();
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#destroy()
    */
   @Override
   public void destroy() {
	   // Drops the list and selection count only; the directory, sort type and observers stay.
	   // Afterwards getCount returns 0 and getFile returns null until init runs again.
	   Log.e("CloudFileBrowser", ">>> destroy"); 
      try {
         filtered = null;
         selectedCount = 0;
      } catch( Exception e ) {
         Log.d("mfl_CloudFileBrowser","::destroy exception - ", e );
      } 
   }

   /**
    * Also tells the storage which directory the browser now shows.
    */
   private synchronized void setDirectory(CloudDirectory directory) {
	   Log.e("CloudFileBrowser", ">>> CloudFileBrowser - setDirectory : " + directory); 
      this.directory = directory;
      cloudStorage.setFileBrowserDirectory(directory);
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#registerDataSetObserver(android.database.DataSetObserver)
    */
   @Override
   public void registerDataSetObserver(DataSetObserver observer) {
      // The set is created on first registration; registering the same observer twice keeps one
      // entry.
      if (observers == null) {
         observers = new HashSet<DataSetObserver>();
      }
      observers.add(observer);
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#unregisterDataSetObserver(android.database.DataSetObserver)
    */
   @Override
   public void unregisterDataSetObserver(DataSetObserver observer) {
      // The set is dropped once its last observer is removed, and recreated on the next
      // registration.
      if (observers != null && observers.remove(observer) && observers.isEmpty()) {
         observers = null;
      }
   }

   private void callAllObserversInvalidated() {
	   if( observers == null ) {
			return;
		}	   
		for( DataSetObserver observer : observers ) {
			observer.onInvalidated();
		}
   }

   private void sort(ASPFileSortType fileSortType) throws InterruptedException, IOException {
      // A null sort type falls back to DATE_MODIFIED_ASC.
      this.fileSortType = (fileSortType == null ? ASPFileSortType.DATE_MODIFIED_ASC : fileSortType);
      doSort();
   }

   private void doFilter(String typeFilter, boolean netCheckRequired) throws IOException {
		int listSize;		

		// With netCheckRequired the count comes from the directory's getCount(cloudStorage)
		// overload; otherwise it comes from its plain getCount().
		if( directory == null ) {
        	throw new IOException("browser has not been init'ed");
        }

		// WHEN we allow file navigation from a different thread (someday) make sure that this is protected from changes
        // like the file list becoming null or becoming modified while we are iterating through it.
        if (netCheckRequired)
        	listSize = directory.getCount(cloudStorage);
        else
        	listSize = directory.getCount();
        
		
		// Rebuilding replaces every wrapper with a fresh, unselected one, so any earlier selection
		// is lost and both counters start again from 0.
		filtered = new ArrayList<FilteredFile>(listSize);
        selectedCount = 0;
        directoryCount = 0;
        for (int i = 0; i < listSize; i++) {
           final CloudFile file = directory.getFile(i);
           if (file == null) {
             // An in-range index is expected to always yield a file; a null is treated as a broken
             // invariant and aborts the whole rebuild.
             throw new RuntimeException("file is null! wtf?!? index was in range!!!");
           }
           final String name = file.getName();

           // The match is a case-sensitive substring test. With the filter ".jpg", "a.jpg" is kept
           // but "A.JPG" is not, and an entry with a null name is dropped. A null filter keeps
           // every entry.
           if ((typeFilter == null) || (name != null && name.contains(typeFilter))) {  // TODO should be case-insensitive contains
              final FilteredFile filteredFile = new FilteredFile(file);
              filtered.add(filteredFile);
              if (file.isDirectory()) {
            	  directoryCount++;
              }
           }
        }
    }

   /**
    * Arrays.sort on objects is a stable sort, so entries that compare equal keep their filter
    * order. The list is replaced, which changes indices, but each selection flag moves with its
    * wrapper.
    */
   private void doSort() {
       // we have to convert the list to an array, sort it and convert it back
       final FilteredFile[] sortable = filtered.toArray(new FilteredFile[filtered.size()]);
       Arrays.sort(sortable, new FilteredFileComparator(fileSortType));
       filtered = new ArrayList<FilteredFile>(Arrays.asList(sortable));
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#getCurrentDirectory()
    */
   @Override
   public CloudFile getCurrentDirectory() {
      return (directory == null ? null : directory);
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#getCurrentDirectoryAbsolutePath()
    */
   @Override
   public String getCurrentDirectoryAbsolutePath() {
      // A directory without a parent is reported as "/" whatever its own path holds.
      return (directory == null ? null : (directory.getParent() == null ? "/" : directory.getPath()));
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#getParentDirectory()
    */
   @Override
   public CloudFile getParentDirectory() {
      return (directory == null ? null : directory.getParent());
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#getCount()
    */
   @Override
   public int getCount() {
      // This counts filtered entries, not the directory's entries.
      return (filtered == null ? 0 : filtered.size());
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#getFile(int)
    */
   @Override
   public CloudFile getFile(int index) throws InterruptedException, IOException {
      // The index must be within 0 to getCount()-1, or List.get throws; this and
      // getFileNonBlocking behave the same here.
      return (filtered == null ? null : filtered.get(index).file);
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#getFileNonBlocking(int)
    */
   @Override
   public CloudFile getFileNonBlocking(int index) {
      return (filtered == null ? null : filtered.get(index).file);
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#setSelected(int, boolean)
    */
   @Override
   public void setSelected(int index, boolean selected) {
      // The index is not checked, so one out of range throws. Directory entries silently stay
      // unselected.
      final FilteredFile f = (filtered == null ? null : filtered.get(index));
      if (f != null) {
         f.setSelected(selected);
      }
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#isSelected(int)
    */
   @Override
   public boolean isSelected(int index) {
      final FilteredFile f = (filtered == null ? null : filtered.get(index));
      return (f == null ? false : f.isSelected());
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#selectAll()
    */
   @Override
   public void selectAll() {
      selectAll(true);
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#deselectAll()
    */
   @Override
   public void deselectAll() {
      selectAll(false);
   }

   /**
    * Goes through FilteredFile.setSelected, so directories are skipped and selectedCount changes
    * only for entries whose state flips.
    */
   private void selectAll(boolean selected) {
      if (filtered != null) {
         final int size = getCount();
         for (int i = 0; i < size; i++) {
            filtered.get(i).setSelected(selected);
         }
      }
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#isAllSelected()
    */
   @Override
   public boolean isAllSelected() {
     // True only when every non-directory entry is selected and at least one exists. For example,
     // 5 entries with 2 directories and 3 selected gives 5 - 2 == 3 and 5 > 2, so the result is
     // true. A list with only directories gives false.
     return ( (filtered != null) && (filtered.size() - directoryCount == selectedCount) && ( filtered.size() > directoryCount) );
   }

   /* (non-Javadoc)
    * @see com.bridatix.asp.common.datamodel.ASPFileBrowser#getSelectedFileIndexes()
    */
   @Override
   public Iterator<Integer> getSelectedFileIndexes() {
      // The iterator reads the live list, so a re-filter or re-sort while it is in use changes
      // what it returns.
      return new SelectedIterator();
   }

   @Override
   public String toString() {
      String path = getCurrentDirectoryAbsolutePath();
      if (path == null) path = "???";
      return "CloudFileBrowser: " + path + ", files: " + getCount();
   }

   /**
    * Pairs a file with its selection flag so the flag survives re-sorting.
    */
   private class FilteredFile {
      final CloudFile file;
      private boolean selected;

      private FilteredFile(CloudFile file) {
         this.file = file;
      }

      public boolean isSelected() {
         return selected;
      }

      public void setSelected(boolean selected) {
         // A call that would not change the state, or that targets a directory, does nothing. This
         // keeps selectedCount equal to the number of selected wrappers.
         if ((this.selected != selected) && !file.isDirectory()) { // cannot select a directory
            this.selected = selected;
            CloudFileBrowser.this.selectedCount += (selected ? 1 : -1);
         }
      }

      @Override
      public String toString() {
         return file.toString();
      }
   }

   // simply returns selected indices 1 time!
   private class SelectedIterator implements Iterator<Integer> {
      /**
       * next holds the index to return on the following call, or -1 when none is left; last holds
       * the index most recently returned, which is the one remove acts on.
       */
      private int next = -1;
      private int last = -1;

      private SelectedIterator() {
         // Primes next with the first selected index. This leaves last at -1, so calling remove
         // before the first next() throws.
         next();
      }

      public boolean hasNext() {
         return (next >= 0);
      }

      /**
       * Once the iterator is exhausted, this returns -1 instead of throwing.
       */
      public final Integer next() {
         last = next;
         next = lookForNext(next + 1);
         return last;
      }

      /**
       * Say indices 2 and 5 are selected. next() returns 2 and points at 5. Then remove()
       * deselects and deletes index 2, which shifts the old 5 to 4, and the search restarts at 2,
       * so it finds 4. Resetting last prevents removing twice.
       */
      public void remove() {
         if ((CloudFileBrowser.this.filtered == null) || (last < 0) || (last >= CloudFileBrowser.this.filtered.size())) {
            throw new RuntimeException("can't remove");
         }
         final FilteredFile file = CloudFileBrowser.this.filtered.get(last);
         if (file == null) {
            throw new RuntimeException("can't remove");
         }
         // deselect the file
         file.setSelected(false);

         // now remove the entry!
         CloudFileBrowser.this.filtered.remove(last);
         this.next = lookForNext(last); // last, which is now the next index (because we removed the last one)
         last = -1;
      }

      /**
       * Gives -1 right away when the list is gone or holds only directories, since nothing can be
       * selected; otherwise it returns the first selected index at or after startAt.
       */
      private int lookForNext(int startAt) {
         if (  (CloudFileBrowser.this.filtered == null) 
        	   || (CloudFileBrowser.this.filtered.size() == CloudFileBrowser.this.directoryCount)   ) {
            return -1;
         }
         
         for (int i = startAt; i < CloudFileBrowser.this.filtered.size(); i++) {
            final FilteredFile file = CloudFileBrowser.this.filtered.get(i);
            if ((file != null) && file.isSelected()) {
               return i;
            }
         }
         
         return -1;
      }
   }

   /**
    * Orders directories first. Two directories are ordered by name unless a duration sort applies;
    * files follow the chosen sort, with ties broken by name except for type sorts.
    */
   private static class FilteredFileComparator implements Comparator<FilteredFile> {
      private final ASPFileSortType sortType;

      public FilteredFileComparator(ASPFileSortType sortType) {
         this.sortType = sortType;
      }

      /**
       * must implement so we can determine the order of the files
       * @return -1, 0, or +1, if first param is to be put before/same/after the second param
       */
      @Override
      public int compare(FilteredFile f1, FilteredFile f2) {
         int diff = directoryFirstDiff(f1, f2);
         // now, sort based on specified sort
         if (diff == 0) {
           // The DESC cases swap the arguments, which also reverses the name tie-break. An
           // unlisted sort type leaves the pair equal.
           switch (sortType) {
             case DATE_MODIFIED_ASC:
                diff = lastModifiedDiff(f1, f2);
                break;
              case DATE_MODIFIED_DESC:
                diff = lastModifiedDiff(f2, f1);
                break;
              case SIZE_ASC:
                diff = sizeDiff(f1, f2);
                break;
              case SIZE_DESC:
                diff = sizeDiff(f2, f1);
                break;
              case NAME_ASC:
                diff = nameDiff(f1, f2);
                break;
              case NAME_DESC:
                diff = nameDiff(f2, f1);
                break;
              case TYPE_ASC:
                diff = typeDiff(f1, f2);
                break;
              case TYPE_DESC:
                diff = typeDiff(f2, f1);
                break;
              case DURATION_ASC:
                diff = durationDiff(f1, f2);
                break;
              case DURATION_DESC:
                diff = durationDiff(f2, f1);
                break;
              default:
                diff = 0;
                break;
            }
         }
         return diff;
      }

      protected int lastModifiedDiff(FilteredFile f1, FilteredFile f2) {
         // The long difference is reduced to -1 or 1 rather than cast to int, which could
         // overflow. For example, modification times 100 and 200 give -100, which becomes -1, so
         // the older file comes first. Equal times fall back to the name.
         final long diff = f1.file.lastModified() - f2.file.lastModified(); // oldest first
         return (diff == 0 ? nameDiff(f1, f2) : (diff > 0 ? 1 : -1));
      }

      protected int sizeDiff(FilteredFile f1, FilteredFile f2) {
         final long diff = f1.file.length() - f2.file.length(); // least first
         return (diff == 0 ? nameDiff(f1, f2) : (diff > 0 ? 1 : -1));
      }
      
		
		/**
		 * A null key comes from a null name and sorts before any named entry; two null keys
		 * compare equal.
		 */
		protected int nameDiff(FilteredFile f1, FilteredFile f2) {
			final CollationKey key1 = f1.file.getNameCollationKey();
			final CollationKey key2 = f2.file.getNameCollationKey();
			if (key1 == null && key2 == null) {
				return 0;
			} else if (key1 == null) {
				return -1; // before the empty name
			} else if (key2 == null) {
				return 1; // after the empty name
			} else {
				return key1.compareTo(key2);
			}
		}
		
      /**
       * There is no name tie-break here, so files with the same extension keep their order from
       * filtering thanks to the stable sort.
       */
      protected int typeDiff(FilteredFile f1, FilteredFile f2) {
         final String ext1 = extension(f1.file.getName());
         final String ext2 = extension(f2.file.getName());
         return stringDiff(ext1, ext2);
      }
      
      protected int durationDiff(FilteredFile f1, FilteredFile f2) {
          final long diff = f1.file.duration - f2.file.duration; // least first
          return (diff == 0 ? nameDiff(f1, f2) : (diff > 0 ? 1 : -1));
       }

      /**
       * For example, "archive.tar.gz" yields "gz", while "README" has no dot and yields null.
       */
      protected String extension(String name) {
         // don't want to try to extract things from a path incase there are dots(.) for folder delineation, 
         // just extract from the last dot to the end of the name
         String ext = null;
         if (name != null) {
            final int lastDot = StringUtils.lastIndexOf(name, '.');
            if (lastDot >= 0) {
               ext = name.substring(lastDot + 1);
            }
         }
         return ext;   
      }

      /**
       * Compares case-insensitively, so "JPG" equals "jpg"; null sorts before any string.
       */
      protected int stringDiff(String s1, String s2) {
         return (s1 == null && s2 == null ? 0 : (s1 == null ? -1 : (s2 == null ? 1 : s1.compareToIgnoreCase(s2))));
      }

      /**
       * With a name sort, two directories compare as nameDiff(f1, f2) and so stay ascending even
       * under NAME_DESC. A directory against a file gives 0 - 1 = -1, which puts the directory
       * first. Two files give 0, leaving the order to the chosen sort.
       */
      protected int directoryFirstDiff(FilteredFile f1, FilteredFile f2) {
      	final int f1IsFile = (f1.file instanceof CloudDirectory) ? 0 : 1; // so it goes 0,1 (directory, file)
      	final int f2IsFile = (f2.file instanceof CloudDirectory) ? 0 : 1;
      // with duration sorting all folders have a duration of 0, so consecutive
      // folders are left to the duration sort; otherwise folders are ordered by name
      if(sortType != ASPFileSortType.DURATION_ASC && sortType != ASPFileSortType.DURATION_DESC && f1IsFile == 0 && f2IsFile == 0) {
      	return nameDiff(f1,f2);
      }
      return (f1IsFile - f2IsFile); // directories come first
      }
   }

}
