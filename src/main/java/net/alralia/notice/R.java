package net.alralia.notice;

public final class R
{
	public static final class string
	{
		public static final int lang = 2130968576;
	}
}
