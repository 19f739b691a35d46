/*
 * Shows the track-info dialog for one AudioItem with no looked-up details. It removes dialog 3,
 * calls access$5200 and access$5400, fills title and description from the item and blanks artist,
 * album, year and shoutcast. It then calls access$5000, sets showingTrackInfo and shows dialog 2.
 */
package com.norsatra.gambia.radio;

                                    final class Radio84426$17 implements Runnable
                                    {

                                        @Override
                                        public final void run()
                                        {
                                            activity.removeDialog(3);
                                            Radio84426.access$5200(activity);
                                            Radio84426.access$5400(activity);
                                            // Unlike the callback in Radio84426$16, access$5400
                                            // runs here before the fields are assigned rather than
                                            // after.
                                            activity.trackInfoTitle = audioItem.title;
                                            activity.trackInfoArtist = "";
                                            activity.trackInfoAlbum = "";
                                            activity.trackInfoYear = "";
                                            activity.trackInfoShoutcast = "";
                                            activity.trackInfoDescription = audioItem.description;
                                            Radio84426.access$5000(activity);
                                            activity.showingTrackInfo = true;
                                            activity.showDialog(2);
                                        }

                                        final Radio84426 activity;
                                        final AudioItem audioItem;

                                        Radio84426$17(Radio84426 radio84426, AudioItem audioitem)
                                        {
                                            activity = radio84426;
                                            audioItem = audioitem;
                                        }
                                    }
