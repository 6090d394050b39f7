/*
 * Builds source helpers for the lane view, each paired with a new source getter. Video and photo
 * can be month-aligned or top-aligned, duplicated images are top-aligned, and files use the file
 * helper. Every call creates new instances and attaches the getter before returning.
 */
package application.com.bridatix.asp.ui.laneview.sourcehelpers;

import android.content.Context;

import application.com.bridatix.asp.ui.laneview.ISourceGetter;
import application.com.bridatix.asp.ui.laneview.ISourceHelper;
import application.com.bridatix.asp.ui.laneview.sourcehelpers.sourcegetters.DuplicatedSourceGetter;
import application.com.bridatix.asp.ui.laneview.sourcehelpers.sourcegetters.FileSourceGetter;
import application.com.bridatix.asp.ui.laneview.sourcehelpers.sourcegetters.VideoPhotoSourceGetter;

public class SourceHelperFactory {

    public static ISourceHelper getVideoPhotoSourceHelper(Context context) {
        ISourceGetter sourceGetter = new VideoPhotoSourceGetter(context);
        // In this factory, only the video and photo helper uses month alignment.
        ISourceHelper sourceHelper = MonthAlignSourceHelper_.getInstance_(context);
        sourceHelper.setSourceGetter(sourceGetter);
        return sourceHelper;
    }

    public static ISourceHelper getVideoPhotoTopAlignSourceHelper(Context context) {
        ISourceGetter sourceGetter = new VideoPhotoSourceGetter(context);
        TopAlignSourceHelper helper = TopAlignSourceHelper_.getInstance_(context);
        // The top-aligned video and photo helper runs with duplication mode off, while the
        // duplicated-images helper below turns it on.
        helper.setDuplicationMode(false);
        ISourceHelper sourceHelper = helper;
        sourceHelper.setSourceGetter(sourceGetter);
        return sourceHelper;
    }

    public static ISourceHelper getDuplicatedImagesSourceHelper(Context context) {
        ISourceGetter sourceGetter = new DuplicatedSourceGetter(context);
        TopAlignSourceHelper helper = TopAlignSourceHelper_.getInstance_(context);
        helper.setDuplicationMode(true);
        ISourceHelper sourceHelper = helper;
        sourceHelper.setSourceGetter(sourceGetter);
        return sourceHelper;
    }

    public static ISourceHelper getFileSourceHelper(Context context) {
        ISourceGetter sourceGetter = new FileSourceGetter(context);
        ISourceHelper sourceHelper = FileSourceHelper_.getInstance_(context);
        sourceHelper.setSourceGetter(sourceGetter);
        return sourceHelper;
    }
}
