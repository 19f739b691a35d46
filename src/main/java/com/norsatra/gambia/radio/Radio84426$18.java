/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info toast in its place.
 */
package com.norsatra.gambia.radio;

import android.widget.Toast;

                            final class Radio84426$18
                                implements Runnable
                            {

                                @Override
                                public final void run()
                                {
                                    activity.removeDialog(3);
                                    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
                                }

                                final Radio84426 activity;

                                /**
                                 * Holds only the activity, since no track data is needed to report
                                 * the failure.
                                 */
                                Radio84426$18(Radio84426 radio84426)
                                {
                                    activity = radio84426;
                                }
                            }
