// Stand-in for the host (Brigadier), not the real class: only the members that the mod's code calls.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds the command tree; execute walks it word by word, trying literals before arguments, and runs the command
 * of the node where the input ends. A node whose requirement the source fails is passed over, as if it were not there.
 */
public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		StringReader reader = new StringReader(input);
		Map<String, Object> arguments = new LinkedHashMap<>();
		Command<S> command = find(root, reader, arguments, source);
		return command.run(new CommandContext<>(source, arguments));
	}

	private Command<S> find(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source) throws CommandSyntaxException {
		if (!reader.canRead()) {
			if (node.getCommand() == null)
				throw new CommandSyntaxException("Unknown or incomplete command at position " + reader.getCursor() + ": " + reader.getString());
			return node.getCommand();
		}
		// A trailing space, as in "set ", passes here: the space is skipped, a word argument reads
		// an empty string at the end, and its command runs; the real dispatcher does not step past
		// a space with nothing after it and rejects the input.
		if (node != root) {
			if (reader.peek() != ' ')
				throw new CommandSyntaxException("Expected whitespace to end one argument at position " + reader.getCursor() + ": " + reader.getString());
			reader.skip();
		}
		CommandSyntaxException failure = null;
		int start = reader.getCursor();
		boolean literalMatched = false;
		// A word that names a literal is read as that literal only, as in the real dispatcher.
		for (int pass = 0; pass < 2 && !literalMatched; pass++) {
			for (CommandNode<S> child : node.getChildren()) {
				if ((pass == 0) != (child instanceof LiteralCommandNode) || !child.canUse(source))
					continue;
				reader.setCursor(start);
				try {
					Object value = child.parse(reader);
					literalMatched |= pass == 0;
					if (reader.canRead() && reader.peek() != ' ')
						throw new CommandSyntaxException("Expected whitespace to end one argument at position " + reader.getCursor() + ": " + reader.getString());
					Map<String, Object> attempt = new LinkedHashMap<>(arguments);
					if (child instanceof ArgumentCommandNode)
						attempt.put(child.getName(), value);
					Command<S> command = find(child, reader, attempt, source);
					arguments.putAll(attempt);
					return command;
				} catch (CommandSyntaxException e) {
					failure = e;
				}
			}
		}
		throw failure != null ? failure : new CommandSyntaxException("Unknown command at position " + start + ": " + reader.getString());
	}
}
