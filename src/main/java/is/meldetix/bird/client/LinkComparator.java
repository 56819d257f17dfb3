/*
 * Sorts strings without a backslash before those containing one, and orders strings within each
 * group by String.compareTo.
 */
package is.meldetix.bird.client;

import java.util.Comparator;

final class LinkComparator implements Comparator<String>
{
    @Override
    public int compare(String s1, String s2)
    {
        final String delim = "\\";

        if (s1.contains(delim) && !s2.contains(delim))
        {
            return 1;
        }
        else if (s2.contains(delim) && !s1.contains(delim))
        {
            return -1;
        }

        return s1.compareTo(s2);
    }

}
