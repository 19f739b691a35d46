/*
 * Fills the activity's track-info fields when a TrackInfoCallback delivers a result for one
 * AudioItem, then shows dialog 2.
 */
package com.norsatra.gambia.radio;

                                        final class Radio84426$16 implements TrackInfoCallback
                                        {

                                            @Override
                                            public final void onTrackInfo(TrackInfo trackinfo)
                                            {
                                                // Dialog 3 is removed and access$5200 is called
                                                // before any field changes.
                                                activity.removeDialog(3);
                                                Radio84426.access$5200(activity);
                                                activity.trackInfoTitle = audioItem.title;
                                                // A null trackinfo still leads to the dialog:
                                                // artist, album and year become empty strings, while
                                                // title and description always come from the
                                                // AudioItem.
                                                if(trackinfo != null)
                                                {
                                                    activity.trackInfoArtist = trackinfo.artist;
                                                    activity.trackInfoAlbum = trackinfo.album;
                                                    activity.trackInfoYear = trackinfo.year;
                                                } else
                                                {
                                                    activity.trackInfoArtist = "";
                                                    activity.trackInfoAlbum = "";
                                                    activity.trackInfoYear = "";
                                                }
                                                // The shoutcast text is cleared in both cases.
                                                activity.trackInfoShoutcast = "";
                                                activity.trackInfoDescription = audioItem.description;
                                                Radio84426.access$5000(activity);
                                                // All fields and showingTrackInfo are set before
                                                // access$5400 and showDialog(2) run.
                                                activity.showingTrackInfo = true;
                                                Radio84426.access$5400(activity);
                                                activity.showDialog(2);
                                            }

                                            final Radio84426 activity;
                                            final AudioItem audioItem;

                                            Radio84426$16(Radio84426 radio84426, AudioItem audioitem)
                                            {
                                                activity = radio84426;
                                                audioItem = audioitem;
                                            }
                                        }
