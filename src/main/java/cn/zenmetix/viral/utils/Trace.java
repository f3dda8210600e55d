package cn.zenmetix.viral.utils;

// Logging is disabled; all methods are no-ops.
public class Trace
{
	private static final String LOG = "iCF";

	public static void Print(String message)
	{
	}

	public static void Error(String message)
	{
	}

	/**
	 * The tagged and untagged overloads behave the same: both discard the message.
	 */
	public static void Print(String tag, String message)
	{
	}

	public static void Error(String tag, String message)
	{
	}
}
