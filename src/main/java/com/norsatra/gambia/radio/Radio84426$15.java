/*
 * Receives the result of a MetadataFetchTask for one AudioItem on behalf of a Radio84426 activity.
 * A loaded TrackInfo2 is handed, with the activity and item, to Radio84426.access$3100. On error,
 * the returned html is kept in activity.lastBadHtml only when errorStatus is -3 or -1; other
 * errors are dropped.
 */
package com.norsatra.gambia.radio;

                                            final class Radio84426$15 implements MetadataFetchTask.LoadListener
                                            {
                                                
                                                @Override
                                                public final void onLoaded(TrackInfo2 info)
                                                {
                                                    Radio84426.access$3100(activity, audioItem, info);
                                                }

                                                @Override
                                                public final void onError(String html, int errorStatus)
                                                {
                                                    if(errorStatus == -3 || errorStatus == -1)
                                                        activity.lastBadHtml = html;
                                                }

                                                final Radio84426 activity;
                                                final AudioItem audioItem;

                                                /**
                                                 * Both references are fixed at construction, so each
                                                 * listener serves exactly one activity and one item.
                                                 */
                                                Radio84426$15(Radio84426 radio84426, AudioItem audioitem)
                                                {
                                                    activity = radio84426;
                                                    audioItem = audioitem;
                                                }
                                            }
