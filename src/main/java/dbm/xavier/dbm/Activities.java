package dbm.xavier.dbm;

public class Activities {
    public static int getInt(Class o)
    {
        if(o == InitialActivity.class)
            return 0;
        else if(o == LanguageActivity.class)
            return 1;
        else if(o == NewsActivity.class)
            return 2;
        else if(o == AuthorActivity.class)
            return 3;
        else if(o == MinicomicActivity.class)
            return 4;

        return 0;
    }

    public static Class getClass(int i)
    {
        switch (i)
        {
            case 0 : return InitialActivity.class;
            case 1 : return LanguageActivity.class;
            case 2 : return NewsActivity.class;
            case 3 : return AuthorActivity.class;
            case 4 : return MinicomicActivity.class;
            default: return InitialActivity.class;
        }
    }
}
