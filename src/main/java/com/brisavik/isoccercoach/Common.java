/*
 * Maps a numeric skill level to three display values: a background color, a badge text color and a
 * badge drawable resource. Each is a static function of the float level alone, so callers can
 * compute all three from the same level.
 */
package com.brisavik.isoccercoach;

import android.graphics.Color;

public class Common {

    /**
     * Picks a color by the band [n, n+1) that the level falls in, using the first `<` test that
     * passes. For example, 3.7 fails `< 1`, `< 2` and `< 3` and passes `< 4`. Everything below 2,
     * negatives included, shares one color, and 10 or above shares the last. NaN fails every
     * comparison, so it also lands in the final branch.
     */
    public static int colorForLevel(float level){
        if (level < 1){
            return Color.rgb(188,188,188);
        } else if (level < 2){
            return Color.rgb(188,188,188);
        } else if (level < 3){
            return Color.rgb(247,145,0);
        } else if (level < 4){
            return Color.rgb(183,4,185);
        } else if (level < 5){
            return Color.rgb(242,190,0);
        } else if (level < 6){
            return Color.rgb(2,232,7);
        } else if (level < 7){
            return Color.rgb(47, 129, 255);
        } else if (level < 8){
            return Color.rgb(96, 13, 14);
        } else if (level < 9){
            return Color.rgb(199, 33, 39);
        } else if (level < 10){
            return Color.rgb(14, 13, 14);
        } else {
            return Color.rgb(0,0,0);
        }
    }

    public static int colorForBadgeTextForLevel(float level){
        // Levels in [1, 2) get the same color that colorForLevel returns for that band, and levels
        // 10 and above get their own color. Everything else, including values below 1, gets white.
        if (level >= 1 && level < 2){
            return Color.rgb(188,188,188);
        } else if (level >= 10){
            return Color.rgb(241, 179, 0);
        } else {
            return Color.WHITE;
        }
    }

    public static int badgeForLevel(float level){
        // Math.floor runs before the cast, so negative levels round down. For example, -0.5
        // becomes -1 and shares the first branch with 0, while 9.99 becomes 9. Any other value
        // outside -1 to 9, such as 12 or -2, falls through to the level10 drawable.
        int lev = (int)Math.floor(level);

        if (lev == -1 || lev == 0) {
            return R.drawable.ic_bg_bagde_level0;
        } else if (lev == 1){
            return R.drawable.ic_bg_bagde_level1;
        } else if (lev == 2){
            return R.drawable.ic_bg_bagde_level2;
        } else if (lev == 3){
            return R.drawable.ic_bg_bagde_level3;
        } else if (lev == 4){
            return R.drawable.ic_bg_bagde_level4;
        } else if (lev == 5){
            return R.drawable.ic_bg_bagde_level5;
        } else if (lev == 6){
            return R.drawable.ic_bg_bagde_level6;
        } else if (lev == 7){
            return R.drawable.ic_bg_bagde_level7;
        } else if (lev == 8){
            return R.drawable.ic_bg_bagde_level8;
        } else if (lev == 9){
            return R.drawable.ic_bg_bagde_level9;
        } else {
            return R.drawable.ic_bg_bagde_level10;
        }

    }
}
