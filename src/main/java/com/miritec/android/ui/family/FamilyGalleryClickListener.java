package com.miritec.android.ui.family;

import com.miritec.android.data.family.FamilyMember;

/**
 * Handles clicks from the {@link FamilyGallery} widget
 */
public interface FamilyGalleryClickListener {

    /**
     * Triggered when a family member is clicked
     * 
     * @param member
     *            The member clicked on.
     */
    public void onExistingMemberClick(FamilyMember member);

    /**
     * Triggered when the add family member button is clicked
     */
    public void onNewMemberClick();
    
    /**
     * Triggered when the live advisor button is clicked
     */
    public void onLiveAdvisorClick();

}
