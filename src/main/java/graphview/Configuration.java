/*
 * Loads an INI document from a UTF-8 stream with ini4j, with escape processing off, and answers
 * lookups by section and key. The typed getters return the caller's default when a key is absent
 * or, for numbers, unparsable. update runs after loading and overwrites chosen keys with applet
 * parameters of the same dotted name, so those parameters win over the file.
 */
package graphview;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * конфигурация графического интерфейса
 *
 */
public class Configuration {

	private Ini ini = new Ini();

	public Configuration(InputStream stream) throws IOException {
		Config config = new Config();
		config.setEscape(false);
		ini.setConfig(config);
		Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
		ini.load(reader);
		// Closing the reader also closes the caller's stream, so the stream is used up once the
		// data is loaded.
		reader.close();
	}

	public String getString(String section, String name, String def) {
		String value = ini.get(section, name);
		return value != null ? value : def;
	}

	public void setString(String section, String name, String value) {
		// The section must already exist in the loaded data, because put is called on whatever
		// ini.get(section) returns.
		ini.get(section).put(name, value);
	}

	public String getString(String section, String name) {
		return ini.get(section, name);
	}

	public int getInt(String section, String name, int def) {
		String value = ini.get(section, name);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException ex) {
			}
		}
		return def;
	}

	public double getDouble(String section, String name, double def) {
		String value = ini.get(section, name);
		if (value != null) {
			try {
				return Double.parseDouble(value);
			} catch (NumberFormatException ex) {
			}
		}
		return def;
	}

	public boolean getBoolean(String section, String name, boolean def) {
		String value = ini.get(section, name);
		if (value != null) {
			try {
				// parseBoolean does not throw: any text other than true, in any letter case, gives
				// false, so def is used only when the key is missing.
				return Boolean.parseBoolean(value);
			} catch (NumberFormatException ex) {
			}
		}
		return def;
	}

	public Set<String> getStringSet(String section, String name) {
		HashSet<String> res = new HashSet<>();
		String values = ini.get(section, name);
		if (values != null) {
			// Parts are not trimmed: "a, b" yields "a" and " b".
			res.addAll(Arrays.asList(values.split(",")));
		}
		return res;
	}

	public Profile.Section getSection(String section) {
		return ini.get(section);
	}
	
	void update(GraphApplet applet) {
		String[] names = {
			"main.left_panel_node_types",
			"main.colors",
			"main.init_layout",
			"images.city",
			"images.email_to",
			"images.email_from",
			"images.region",
			"images.organization",
			"images.person",
			"images.source"
		};
		if (applet != null) {
			for (String name : names) {
				// A name like images.city splits into section images and key city.
				String[] strings = name.split("\\.");
				String value = applet.getParameter(name);
				if (value != null)
					setString(strings[0], strings[1], value);
			}
		}
	}
}
