/*
 * Maps each of the five screen activity classes to a small integer id and back, so a screen's
 * class can travel as an int Intent extra, as the "calling-activity" extra does.
 */
package dbm.xavier.dbm;

public class Activities {
    public static int getInt(Class activityClass)
    {
        if(activityClass == InitialActivity.class)
            return 0;
        else if(activityClass == LanguageActivity.class)
            return 1;
        else if(activityClass == NewsActivity.class)
            return 2;
        else if(activityClass == AuthorActivity.class)
            return 3;
        else if(activityClass == MinicomicActivity.class)
            return 4;

        // Any other class falls back to id 0, the id of InitialActivity.
        return 0;
    }

    public static Class getClass(int id)
    {
        switch (id)
        {
            case 0 : return InitialActivity.class;
            case 1 : return LanguageActivity.class;
            case 2 : return NewsActivity.class;
            case 3 : return AuthorActivity.class;
            case 4 : return MinicomicActivity.class;
            // Ids outside 0 to 4 fall back to InitialActivity, matching the default in getInt.
            default: return InitialActivity.class;
        }
    }
}
