// Stand-in for the host (Minecraft 1.21.11), not the real class: only the members that the mod's code calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
	private final String text;
	private int pos;

	private TagParser(String text) {
		this.text = text;
	}

	public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
		TagParser p = new TagParser(text);
		p.skip();
		CompoundTag tag = p.compound();
		p.skip();
		if (p.pos != text.length())
			throw new CommandSyntaxException("Invalid NBT");
		return tag;
	}

	private void skip() {
		while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos)))
			this.pos++;
	}

	private boolean peek(char c) {
		this.skip();
		return this.pos < this.text.length() && this.text.charAt(this.pos) == c;
	}

	private void expect(char c) throws CommandSyntaxException {
		if (!this.peek(c))
			throw new CommandSyntaxException("Invalid NBT");
		this.pos++;
	}

	private CompoundTag compound() throws CommandSyntaxException {
		CompoundTag tag = new CompoundTag();
		this.expect('{');
		if (this.peek('}')) {
			this.pos++;
			return tag;
		}
		do {
			this.skip();
			String key = this.string();
			if (key.isEmpty())
				throw new CommandSyntaxException("Invalid NBT");
			this.expect(':');
			tag.putRaw(key, this.value());
		} while (this.comma());
		this.expect('}');
		return tag;
	}

	private boolean comma() {
		if (this.peek(',')) {
			this.pos++;
			return true;
		}
		return false;
	}

	private Object value() throws CommandSyntaxException {
		this.skip();
		if (this.peek('{'))
			return this.compound();
		if (this.peek('['))
			return this.list();
		boolean quoted = this.peek('"') || this.peek('\'');
		String s = this.string();
		return quoted ? s : literal(s);
	}

	private Object list() throws CommandSyntaxException {
		this.expect('[');
		// Only int arrays are read; a [B; or [L; array fails here as Invalid NBT, where the host
		// reads byte and long arrays.
		boolean ints = this.text.startsWith("I;", this.pos);
		if (ints)
			this.pos += 2;
		ListTag list = new ListTag();
		if (!this.peek(']')) {
			do
				list.list.add(this.value());
			while (this.comma());
		}
		this.expect(']');
		if (!ints)
			return list;
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++) {
			if (!(list.list.get(i) instanceof Integer n))
				throw new CommandSyntaxException("Invalid NBT");
			a[i] = n;
		}
		return a;
	}

	private String string() throws CommandSyntaxException {
		this.skip();
		if (this.pos >= this.text.length())
			throw new CommandSyntaxException("Invalid NBT");
		char q = this.text.charAt(this.pos);
		StringBuilder b = new StringBuilder();
		if (q == '"' || q == '\'') {
			this.pos++;
			while (true) {
				if (this.pos >= this.text.length())
					throw new CommandSyntaxException("Invalid NBT");
				char c = this.text.charAt(this.pos++);
				if (c == q)
					return b.toString();
				if (c == '\\' && this.pos < this.text.length())
					c = this.text.charAt(this.pos++);
				b.append(c);
			}
		}
		while (this.pos < this.text.length()) {
			char c = this.text.charAt(this.pos);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+'))
				break;
			b.append(c);
			this.pos++;
		}
		return b.toString();
	}

	private static Object literal(String s) throws CommandSyntaxException {
		if (s.isEmpty())
			throw new CommandSyntaxException("Invalid NBT");
		if (s.equalsIgnoreCase("true"))
			return (byte) 1;
		if (s.equalsIgnoreCase("false"))
			return (byte) 0;
		// Only a trailing b, s, l, f or d suffix is known; the host's parser also reads hex,
		// underscores and unsigned suffixes, which fall back to plain strings here.
		char last = Character.toLowerCase(s.charAt(s.length() - 1));
		String body = s.substring(0, s.length() - 1);
		try {
			switch (last) {
				case 'b': return Byte.parseByte(body);
				case 's': return Short.parseShort(body);
				case 'l': return Long.parseLong(body);
				case 'f': return Float.parseFloat(body);
				case 'd': return Double.parseDouble(body);
				default:
					if (s.matches("[-+]?\\d+"))
						return Integer.parseInt(s);
					if (s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
						return Double.parseDouble(s);
					return s;
			}
		} catch (NumberFormatException e) {
			return s;
		}
	}
}
