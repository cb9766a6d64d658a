/*
 * Fills a horizontal LinearLayout with tappable tiles for family members, read from the service
 * that the hosting BaseMapActivity exposes. update records the photo cache and re-reads the member
 * ids, and refreshMembers rebuilds every child view from scratch in this order: the active member,
 * members with a location in the last 24 hours, then stale members (each group newest first), then
 * an optional advisor button and an add button. Every tile carries a string tag, and one shared
 * click listener uses it to route to the FamilyGalleryClickListener: "+" and "/" mark the add and
 * advisor buttons, and anything else is looked up as a user id. Photos come from the
 * FamilyPhotoCache, with a drawn first-name tile as fallback.
 */
package com.miritec.android.ui.family;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.RemoteException;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.ui.BadgeDrawable;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.RoundRectDrawable;
import com.miritec.android.ui.TitleDrawable;
import com.miritec.android.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A widget showing multiple family members that can be picked.
 */
public class FamilyGallery {

    private static final String LOG_CAT = "FamilyGallery";

    private final LinearLayout container;

    private final BaseMapActivity activity;

    private final FamilyGalleryClickListener clickHandler;

    /**
     * Not final: update replaces it, so tiles drawn afterwards use the newest cache.
     */
    private FamilyPhotoCache photoCache;

    public FamilyGallery(LinearLayout container, FamilyGalleryClickListener clickHandler,
            FamilyPhotoCache photoCache) {
        this.container = container;
        // The container must have been inflated in a BaseMapActivity; any other context makes this
        // cast throw ClassCastException at construction.
        this.activity = (BaseMapActivity) container.getContext();
        this.clickHandler = clickHandler;
        this.photoCache = photoCache;
    }

    public void update(FamilyPhotoCache photoCache) {
        this.photoCache = photoCache;
        try {
            String[] memList;
            FamilyMember activeUser = null;
            // With no service bound the id list is empty, and refreshMembers then finds no active
            // member either, so the container ends up with no children.
            if (activity.getService() == null) {
                memList = new String[0];
            } else {
                memList = activity.getService().getFamilyUserIDs();
                activeUser = activity.getService().getActiveFamilyMember();
            }

            refreshMembers(memList, activeUser != null && activeUser.isAdmin() ? true : false);
            container.invalidate();
        } catch (RemoteException e) {
            Log.e(LOG_CAT, "Could not retrieve family member list", e);
        }
    }

    /**
     * An empty id list still re-queries the service for the active member, so the active member's
     * tile and the add button can remain after clear.
     */
    public void clear() {
        refreshMembers(new String[0], false);
    }

    private void refreshMembers(String[] memList, boolean isAdmin) {
        // Each rebuild starts from an empty container, so tiles never pile up across updates.
        container.removeAllViews();
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                String userId = (String) view.getTag();

                Log.v(LOG_CAT, "User id clicked: " + userId);
                // While the service is unbound every tap is ignored, including the add and advisor
                // buttons.
                if (activity.getService() != null) {
                    try {
                        if ("+".equals(userId)) {
                            clickHandler.onNewMemberClick();
                        } else if ("/".equals(userId)) {
                            clickHandler.onLiveAdvisorClick();
                        } else {
                            // Each click looks the member up again, so the handler gets the
                            // member's current data rather than the data used to draw the tile.
                            FamilyMember fm = activity.getService().getFamilyMember(userId);

                            Log.v(LOG_CAT, "User: " + fm);
                            if (fm != null) {
                                clickHandler.onExistingMemberClick(fm);
                            } else {
                                Log.e(LOG_CAT,
                                        "Failed to get user: " + userId);
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(LOG_CAT, "Could not retrieve family member", e);
                    }
                }
            }
        };

        FamilyMember activeMember = null;
        boolean showLiveAdvisorFeature = false;
        // A RemoteException here leaves showLiveAdvisorFeature false, which hides the advisor
        // button.
        try {
            if (activity.getService() != null) {
                activeMember = activity.getService().getActiveFamilyMember();
                showLiveAdvisorFeature = activity.getService().showLiveAdvisor();
            }
        } catch (RemoteException e) {
            Log.e(LOG_CAT, "Could not retrieve active family member", e);
        }

        // Family members who have given location in last 24 hours
        ArrayList<FamilyMember> tempMembers = new ArrayList<FamilyMember>();
        // Family members who have not reported locations in last 24 hours
        ArrayList<FamilyMember> staleMembers = new ArrayList<FamilyMember>();
        for (String userId : memList) {
            try {
                if (activity.getService() != null) {
                    FamilyMember member = activity.getService().getFamilyMember(userId);
                    // The active member is skipped because it is put at index 0 later; ids are
                    // compared ignoring case.
                    if (member != null && !member.getUserID().equalsIgnoreCase(activeMember.getUserID())) {
                        // 86400000 ms is 24 hours, which splits members into fresh and stale
                        // groups.
                        if (member.showOnMap(86400000L)) {
                            tempMembers.add(member);
                        } else {
                            staleMembers.add(member);
                        }
                    }
                }
            } catch (RemoteException e) {
                Log.e(LOG_CAT, "Could not retrieve family member", e);
            }
        }

        //Sort fresh member list
        Collections.sort(tempMembers, new Comparator<FamilyMember>() {
            // Sorts by last location update in descending order and returns -1, 0 or 1 instead of
            // subtracting, so large timestamps cannot overflow; updates at 300, 100 and 200 sort
            // as 300, 200, 100.
            public int compare(FamilyMember p1, FamilyMember p2) {
                if (p1.getLastLocationUpdate() > p2.getLastLocationUpdate()) {
                    return -1;
                } else if (p1.getLastLocationUpdate() == p2.getLastLocationUpdate()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        
        //Sort stale member list
        Collections.sort(staleMembers, new Comparator<FamilyMember>() {
            public int compare(FamilyMember p1, FamilyMember p2) {
                if (p1.getLastLocationUpdate() > p2.getLastLocationUpdate()) {
                    return -1;
                } else if (p1.getLastLocationUpdate() == p2.getLastLocationUpdate()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        
        //Add stale member list to end of fresh list.
        if (staleMembers.size() > 0) {
            // Stale members always come after every fresh one, whatever their timestamps.
            tempMembers.addAll(staleMembers);
        }
        
        //Add active member to front of list
        if (activeMember != null) {
            // Inserted after sorting, so the active member leads no matter how old its own update
            // is.
            tempMembers.add(0, activeMember);
        }

        for (FamilyMember member : tempMembers) {
         // Set the image and add click handler
            ImageView image = buildImageViewForMember(member);
            // Members in tempMembers are never null, so each one gets a tile here.
            if (image != null) {
                image.setOnClickListener(clickListener);
                container.addView(image);
            }    
        }

        // If the member has an advisor
        if (activeMember != null && activeMember.showAdvisorOnMap() && showLiveAdvisorFeature) {
            ImageView image = new ImageView(activity);
            // 57 dp converted to pixels with the screen density, truncated by the int cast; at
            // density 2.0 this gives 114 px.
            final int w = (int) (57 * image.getResources().getDisplayMetrics().density);
            final int h = (int) (57 * image.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
            lp.setMargins(0, 0, 0, 0);
            image.setLayoutParams(lp);
            image.setTag("/");

            Drawable advisorDraw = activity.getResources().getDrawable(R.drawable.call_advisor_map_btn);
            Rect bounds = new Rect(0, 0, w, h);
            advisorDraw.setBounds(bounds);
            image.setImageDrawable(advisorDraw);
            image.setOnClickListener(clickListener);

            container.addView(image);
        }

        // Add a "New" button; it is shown regardless of admin status
        boolean showAddButton = true;
        // The add button needs at least one existing child, so it is left out when there is no
        // active member, no other member and no advisor button.
        if (showAddButton && container.getChildCount() > 0) {
            ImageView image = new ImageView(activity);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) (57 * image.getResources().getDisplayMetrics().density),
                    (int) (57 * image.getResources().getDisplayMetrics().density));
            params.setMargins(0, 0, 0, 0);
            image.setLayoutParams(params);
            image.setTag("+");

            // Load the add new image
            Drawable draw = activity.getResources().getDrawable(R.drawable.add_family_member_btn);
            image.setImageDrawable(draw);
            image.setOnClickListener(clickListener);

            container.addView(image);

            // The hint appears only when the service reports exactly one user id, for example when
            // only the active member exists.
            if (memList.length == 1) {
                View hintView = activity.getLayoutInflater().inflate(R.layout.main_map_add_member_hint, null);
                hintView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickHandler.onNewMemberClick();
                    }
                });
                container.addView(hintView);
            }
        }
    }

    /**
     * Creates an image view for the family member with the given id, or returns null
     * if the member can't be retrieved.
     */
    private ImageView buildImageViewForMember(String userId) {
        // A null member, a null service (showing up as a NullPointerException) or a
        // RemoteException all give a null result.
        ImageView image = new ImageView(activity);
        image.setBackgroundColor(Color.TRANSPARENT);
        FamilyMember member = null;
        try {
            member = activity.getService().getFamilyMember(userId);
            if (member == null) {
                image = null;
            } else {
                setFamilyMemberBitmap(image, member);
            }
        } catch (NullPointerException e) {
            image = null;
        } catch (RemoteException e) {
            image = null;
        }
        return image;
    }

    private void setFamilyMemberBitmap(ImageView image, FamilyMember member) {
        // Tiles are 50 dp square, with margins of 4, 2, 4 and 4 px; the tag holds the uid, which
        // the shared click listener resolves back to a member.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (50 * image.getResources().getDisplayMetrics().density),
                (int) (50 * image.getResources().getDisplayMetrics().density));
        params.setMargins(4, 2, 4, 4);
        image.setLayoutParams(params);
        image.setTag(member.uid);

        Drawable ld = null;
        // Load the bitmap
        Rect bounds = new Rect(0, 0, 50, 50);
        // A cached photo is drawn with corner radius 8; without one, the generic member photo with
        // the first name layered on top is used.
        Bitmap bitmap = photoCache.getFamilyPhoto(activity, member.uid);
        if (bitmap != null) {
            ld = new RoundRectDrawable(bitmap, 8);
            ld.setBounds(bounds);
        }

        if (ld == null) {
            Drawable photoDraw = image.getResources().getDrawable(R.drawable.member_photo);
            String name = member.firstName;
            TextPaint titlePaint = new TextPaint();
            titlePaint.setColor(Color.BLACK);
            // 10 scaled by density, so the label keeps the same physical size on every screen.
            titlePaint.setTextSize(10 * image.getResources().getDisplayMetrics().density);
            titlePaint.setTypeface(Typeface.SANS_SERIF);
            titlePaint.setAntiAlias(true);
            titlePaint.setSubpixelText(true);
            TitleDrawable titleDraw = new TitleDrawable(name, titlePaint);
            ld = new LayerDrawable(new Drawable[] {photoDraw, titleDraw});
        }
        // The badge is layered over whichever base drawable was chosen, and the result is set as
        // the background, not as the image source.
        Drawable badgeDrawable = new BadgeDrawable(activity, member);
        Drawable newLd = new LayerDrawable(new Drawable[]{ld, badgeDrawable});
        image.setBackgroundDrawable(newLd);
    }

    /**
     * Overload used by refreshMembers for members that were already fetched, so it makes no
     * service lookup.
     */
    private ImageView buildImageViewForMember(FamilyMember fm) {
        ImageView image = new ImageView(activity);
        image.setBackgroundColor(Color.TRANSPARENT);
        if (fm == null) {
            image = null;
        } else {
            setFamilyMemberBitmap(image, fm);
        }
        return image;
    }

}
