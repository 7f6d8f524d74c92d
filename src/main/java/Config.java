// build switches
public class Config
{
    // the code check is never skipped
    static boolean skipCheck()
    {
        // Callers that test this always get false, so their skip branch is never taken.
        return false;
    }
}
