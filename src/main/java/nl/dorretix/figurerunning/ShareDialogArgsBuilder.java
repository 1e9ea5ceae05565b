/*
 * Packs the artist name, figure and tags into a ShareWithGalleryDialogFragment's arguments Bundle
 * and unpacks them again. newInstance and build set the arguments; inject, called from the
 * fragment's onCreate, copies them into its fields.
 */
package nl.dorretix.figurerunning;

import android.os.Bundle;

import nl.dorretix.figurerunning.model.Figure;

public final class ShareDialogArgsBuilder {

  private final Bundle arguments;

  public ShareDialogArgsBuilder(String artistName, Figure figure, String tags) {
    arguments = new Bundle();
    arguments.putString("artistName", artistName);
    arguments.putParcelable("figure", figure);
    arguments.putString("tags", tags);
  }


  public static ShareWithGalleryDialogFragment newInstance(String artistName, Figure figure, String tags) {
    return new ShareDialogArgsBuilder(artistName, figure, tags).build();
  }


  /**
   * Throws IllegalStateException if the Bundle or any of the three keys is missing. A key that is
   * present with a null value passes and gives a null field.
   */
  static final void inject(ShareWithGalleryDialogFragment instance) {
    Bundle args = instance.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (!args.containsKey("artistName")) {
      throw new IllegalStateException("required argument artistName is not set");
    }
    instance.artistName = args.getString("artistName");
    if (!args.containsKey("figure")) {
      throw new IllegalStateException("required argument figure is not set");
    }
    instance.figure = args.getParcelable("figure");
    if (!args.containsKey("tags")) {
      throw new IllegalStateException("required argument tags is not set");
    }
    instance.tags = args.getString("tags");

  }

  public ShareWithGalleryDialogFragment build() {
    ShareWithGalleryDialogFragment fragment = new ShareWithGalleryDialogFragment();
    fragment.setArguments(arguments);
    return fragment;
  }
}
