/*
 * Pairs a display title with a GroupType naming the kind of preset list the group stands for; both
 * are fixed at construction.
 */
package com.zenravan.heat;

public class PresetGroup {
    public enum GroupType
    {
        eGroupType_Own,
        eGroupType_Best,
        eGroupType_MyFavourites,
        eGroupType_Latest,
        eGroupType_All,
        eGroupType_Local,
        eGroupType_Search
    }

    public final String title;
    public final GroupType type;

    public PresetGroup(String title, GroupType type) {
        this.title = title;
        this.type = type;
     }
}
