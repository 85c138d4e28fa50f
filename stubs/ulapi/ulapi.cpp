/*
 * Stand-in for the native dictionary engine libULAPI.so, the library behind the JNI wrappers of
 * com.obbelor.android.ulapi. It reads the engine's UTF-8 text data: dictionaries (.uld: a
 * language pair, a forest type and entries in both languages) and language files (.ull: stemmer
 * suffix rules, conjugation tables, reflexive pronouns, spelling changes and number words).
 * Definers, iterators, stemmers, conjugators, the collator, the number translator and the renderer
 * all work from those files.
 *
 * Handles are pointers to heap objects, 0 meaning none. Iterators and derivations handed to Java
 * are owned by Java (freed from finalizers); every other object lives until the process ends, so
 * an iterator never outlives the dictionary it points into. One mutex guards the engine state.
 */
#include <jni.h>
#include "com_obbelor_android_ulapi_ULJCollator.h"
#include "com_obbelor_android_ulapi_ULJConjugator.h"
#include "com_obbelor_android_ulapi_ULJDefiner.h"
#include "com_obbelor_android_ulapi_ULJDerivation.h"
#include "com_obbelor_android_ulapi_ULJDictionaryDataSource.h"
#include "com_obbelor_android_ulapi_ULJDictionaryIterator.h"
#include "com_obbelor_android_ulapi_ULJFactory.h"
#include "com_obbelor_android_ulapi_ULJLanguageDataSource.h"
#include "com_obbelor_android_ulapi_ULJNumberTranslator.h"
#include "com_obbelor_android_ulapi_ULJRenderer.h"
#include "com_obbelor_android_ulapi_ULJStemmer.h"

#include <algorithm>
#include <atomic>
#include <cstdint>
#include <fstream>
#include <map>
#include <mutex>
#include <set>
#include <string>
#include <vector>

namespace {

using std::string;
using std::u32string;
using Strings = std::vector<string>;

// ---- Data ----

struct Feature {
	string type, value;
};

struct PartOfSpeech {
	string category;
	std::vector<Feature> features;
};

struct Entry {
	string language, headword, note;
	PartOfSpeech pos;
	Strings translations;
	u32string key;
	int rank = 0;
};

using Entries = std::vector<Entry>;

struct Dictionary {
	string identifier, firstLanguage, secondLanguage, forest;
	std::map<string, Entries> entries;
};

struct Suffix {
	string ending, rootEnding, category;
	Feature feature;
};

struct Tense {
	string name;
	Strings pronouns, endings;
};

// A stem ending in stemEnding is written "written" before an ending starting with a letter of "before".
struct Spelling {
	string stemEnding, written, before;
};

struct Language {
	string identifier, code, infinitiveEnding, reflexivePrefix;
	std::vector<Suffix> suffixes;
	std::vector<Tense> tenses;
	std::vector<Spelling> spellings;
	Strings reflexivePronouns, numbers;
	string hundred, oneHundred, thousand, oneThousand;
};

struct Iterator {
	const Dictionary *dictionary;
	const Entries *entries;
	size_t index;

	const Entry &entry() const { return (*entries)[index]; }
};

// Every derivation made here has a root entry.
struct Derivation {
	string language, root, form, description;
	PartOfSpeech rootPos, formPos;
	Iterator iterator;
	bool reflexive = false;
};

struct Factory {
	std::vector<Dictionary *> dictionaries;
	std::vector<Language *> languages;
};

// Definers need no language data: lookups fold case and diacritics the same way for every language.
struct Definer {
	const Dictionary *dictionary;
	std::atomic<bool> cancelled{false};
};

// A language's rules over a dictionary: the object behind both stemmer and conjugator handles.
struct Grammar {
	const Language *language;
	const Dictionary *dictionary;
	std::atomic<bool> cancelled{false};
};

std::mutex engineMutex;
std::set<Factory *> liveFactories;
std::vector<Dictionary *> retiredDictionaries;
std::vector<Language *> retiredLanguages;
std::map<string, Language *> languageRegistry;
std::vector<Definer *> definers;
std::vector<Grammar *> grammars;
const char collatorToken = 0;

template <class T> T *fromHandle(jlong handle)
{
	return reinterpret_cast<T *>(static_cast<intptr_t>(handle));
}

jlong toHandle(const void *pointer)
{
	return static_cast<jlong>(reinterpret_cast<intptr_t>(pointer));
}

Factory *liveFactory(jlong handle)
{
	Factory *factory = fromHandle<Factory>(handle);
	return liveFactories.count(factory) ? factory : nullptr;
}

// ---- Text: UTF-8 storage, UTF-32 for folding and distances, UTF-16 for Java ----

u32string toUtf32(const string &s)
{
	u32string out;
	for (size_t i = 0; i < s.size();) {
		unsigned char c = s[i++];
		int extra = c < 0xC0 ? 0 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : 3;
		char32_t cp = c & (0x7F >> extra);
		for (; extra > 0 && i < s.size(); --extra)
			cp = (cp << 6) | (s[i++] & 0x3F);
		out.push_back(cp);
	}
	return out;
}

string toUtf8(const u32string &s)
{
	string out;
	for (char32_t cp : s) {
		int extra = cp < 0x80 ? 0 : cp < 0x800 ? 1 : cp < 0x10000 ? 2 : 3;
		static const unsigned char lead[] = {0, 0xC0, 0xE0, 0xF0};
		out.push_back(static_cast<char>(lead[extra] | (cp >> (6 * extra))));
		while (extra-- > 0)
			out.push_back(static_cast<char>(0x80 | ((cp >> (6 * extra)) & 0x3F)));
	}
	return out;
}

std::u16string toUtf16(const string &s)
{
	std::u16string out;
	for (char32_t cp : toUtf32(s)) {
		if (cp >= 0x10000) {
			out.push_back(static_cast<char16_t>(0xD800 + ((cp - 0x10000) >> 10)));
			cp = 0xDC00 + (cp & 0x3FF);
		}
		out.push_back(static_cast<char16_t>(cp));
	}
	return out;
}

string fromJava(JNIEnv *env, jstring s)
{
	const jchar *chars = s ? env->GetStringChars(s, nullptr) : nullptr;
	if (chars == nullptr)
		return "";
	jsize length = env->GetStringLength(s);
	u32string wide;
	for (jsize i = 0; i < length; ++i) {
		char32_t c = chars[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < length && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
		wide.push_back(c);
	}
	env->ReleaseStringChars(s, chars);
	return toUtf8(wide);
}

jstring toJava(JNIEnv *env, const string &s)
{
	std::u16string wide = toUtf16(s);
	return env->NewString(reinterpret_cast<const jchar *>(wide.data()), static_cast<jsize>(wide.size()));
}

// Case and diacritic folding for the Latin letters the data use (Latin-1 and the ligature oe).
u32string fold(const u32string &s, bool foldCase, bool stripDiacritics)
{
	// U+00C0..U+00FF without diacritics; '*' marks the two signs kept as they are.
	static const char latin1[] = "AAAAAAACEEEEIIIIDNOOOOO*OUUUUYTsaaaaaaaceeeeiiiidnooooo*ouuuuyty";
	u32string out;
	for (char32_t c : s) {
		if (stripDiacritics && c >= 0x300 && c <= 0x36F)
			continue;
		if (foldCase && ((c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7)))
			c += 32;
		else if (foldCase && (c == 0x152 || c == 0x178))
			c = c == 0x152 ? 0x153 : 0xFF;
		if (stripDiacritics && c >= 0xC0 && c <= 0xFF && latin1[c - 0xC0] != '*')
			c = static_cast<char32_t>(latin1[c - 0xC0]);
		else if (stripDiacritics && (c == 0x152 || c == 0x153 || c == 0x178))
			c = c == 0x152 ? 'O' : c == 0x153 ? 'o' : 'Y';
		out.push_back(c);
	}
	return out;
}

u32string keyOf(const string &s)
{
	return fold(toUtf32(s), true, true);
}

string lowered(const string &s)
{
	return toUtf8(fold(toUtf32(s), true, false));
}

bool endsWith(const string &s, const string &end)
{
	return s.size() >= end.size() && s.compare(s.size() - end.size(), end.size(), end) == 0;
}

// Pieces between separators; empty pieces are dropped when "words" is set.
Strings split(const string &s, char separator, bool words = false)
{
	Strings parts;
	size_t start = 0;
	for (size_t found; (found = s.find(separator, start)) != string::npos; start = found + 1) {
		if (!words || found > start)
			parts.push_back(s.substr(start, found - start));
	}
	if (!words || start < s.size())
		parts.push_back(s.substr(start));
	return parts;
}

string trim(const string &s)
{
	size_t start = s.find_first_not_of(' ');
	return start == string::npos ? "" : s.substr(start, s.find_last_not_of(' ') - start + 1);
}

string join(const Strings &parts, const string &separator)
{
	string out;
	for (size_t i = 0; i < parts.size(); ++i)
		out += (i ? separator : "") + parts[i];
	return out;
}

// ---- Loading ----

// Data lines of a text file split at tabs, without comments and blank lines; false when unreadable.
bool readRecords(const string &path, std::vector<Strings> &records)
{
	std::ifstream in(path, std::ios::binary);
	if (!in)
		return false;
	string line;
	while (std::getline(in, line)) {
		if (!line.empty() && line.back() == '\r')
			line.pop_back();
		if (!line.empty() && line[0] != '#')
			records.push_back(split(line, '\t'));
	}
	return true;
}

string field(const Strings &record, size_t index)
{
	return index < record.size() ? record[index] : "";
}

Feature parseFeature(const string &text)
{
	size_t equals = text.find('=');
	if (equals == string::npos)
		return Feature();
	return {trim(text.substr(0, equals)), trim(text.substr(equals + 1))};
}

Dictionary *loadDictionary(const string &path)
{
	std::vector<Strings> records;
	if (!readRecords(path, records))
		return nullptr;
	Dictionary *dictionary = new Dictionary();
	dictionary->identifier = path;
	std::map<string, int> ranks;
	for (const Strings &record : records) {
		if (record[0] == "@languages") {
			dictionary->firstLanguage = field(record, 1);
			dictionary->secondLanguage = field(record, 2);
		} else if (record[0] == "@forest") {
			dictionary->forest = field(record, 1);
		} else if (record[0][0] != '@' && record.size() >= 3) {
			Entry entry;
			entry.language = record[0];
			entry.headword = record[1];
			size_t colon = record[2].find(':');
			entry.pos.category = trim(record[2].substr(0, colon));
			if (colon != string::npos) {
				for (const string &feature : split(record[2].substr(colon + 1), ','))
					entry.pos.features.push_back(parseFeature(feature));
			}
			for (const string &translation : split(field(record, 3), ';')) {
				if (!trim(translation).empty())
					entry.translations.push_back(trim(translation));
			}
			entry.note = trim(field(record, 4));
			entry.key = keyOf(entry.headword);
			entry.rank = ranks[entry.language + "\t" + entry.headword]++;
			dictionary->entries[entry.language].push_back(entry);
		}
	}
	for (auto i = dictionary->entries.begin(); i != dictionary->entries.end();) {
		if (i->first != dictionary->firstLanguage && i->first != dictionary->secondLanguage) {
			i = dictionary->entries.erase(i);
			continue;
		}
		// Stable: homographs keep their file order, which is their rank.
		std::stable_sort(i->second.begin(), i->second.end(), [](const Entry &a, const Entry &b) {
			return a.key != b.key ? a.key < b.key : a.headword < b.headword;
		});
		++i;
	}
	if (dictionary->firstLanguage.empty()) {
		delete dictionary;
		return nullptr;
	}
	return dictionary;
}

Language *loadLanguage(const string &path)
{
	std::vector<Strings> records;
	if (!readRecords(path, records))
		return nullptr;
	Language *language = new Language();
	language->identifier = path;
	for (const Strings &record : records) {
		const string &kind = record[0];
		if (kind == "@language") {
			language->code = field(record, 1);
		} else if (kind == "@suffix" && !field(record, 1).empty()) {
			language->suffixes.push_back({record[1], field(record, 2), field(record, 3), parseFeature(field(record, 4))});
		} else if (kind == "@infinitive") {
			language->infinitiveEnding = field(record, 1);
		} else if (kind == "@tense") {
			// "pronoun|ending" pairs separated by spaces; a pronoun may hold several words.
			Tense tense;
			tense.name = field(record, 1);
			string pending;
			for (const string &word : split(field(record, 2), ' ', true)) {
				pending += (pending.empty() ? "" : " ") + word;
				size_t bar = pending.find('|');
				if (bar != string::npos) {
					tense.pronouns.push_back(pending.substr(0, bar));
					tense.endings.push_back(pending.substr(bar + 1));
					pending.clear();
				}
			}
			if (!tense.pronouns.empty())
				language->tenses.push_back(tense);
		} else if (kind == "@reflexive") {
			language->reflexivePrefix = field(record, 1);
			language->reflexivePronouns = split(field(record, 2), ' ', true);
		} else if (kind == "@spelling") {
			language->spellings.push_back({field(record, 1), field(record, 2), field(record, 3)});
		} else if (kind == "@numbers") {
			language->numbers = split(field(record, 1), ' ', true);
		} else if (kind == "@hundred" || kind == "@thousand") {
			(kind == "@hundred" ? language->hundred : language->thousand) = field(record, 1);
			(kind == "@hundred" ? language->oneHundred : language->oneThousand) = field(record, 2);
		}
	}
	if (language->code.empty()) {
		delete language;
		return nullptr;
	}
	return language;
}

// ---- Lookup ----

const Entries *entriesOf(const Dictionary *dictionary, const string &language)
{
	if (dictionary == nullptr)
		return nullptr;
	auto found = dictionary->entries.find(language);
	return found == dictionary->entries.end() || found->second.empty() ? nullptr : &found->second;
}

string otherLanguage(const Dictionary *dictionary, const string &language)
{
	return language == dictionary->firstLanguage ? dictionary->secondLanguage : dictionary->firstLanguage;
}

size_t lowerBound(const Entries &entries, const u32string &key)
{
	return std::lower_bound(entries.begin(), entries.end(), key,
		[](const Entry &entry, const u32string &k) { return entry.key < k; }) - entries.begin();
}

// First entry at or after the folded word (among equal keys, the same headword first).
Iterator *findEntry(const Dictionary *dictionary, const string &word, const string &language)
{
	const Entries *entries = entriesOf(dictionary, language);
	if (entries == nullptr)
		return nullptr;
	u32string key = keyOf(word);
	size_t index = std::min(lowerBound(*entries, key), entries->size() - 1);
	for (size_t i = index; i < entries->size() && (*entries)[i].key == key; ++i) {
		if ((*entries)[i].headword == word) {
			index = i;
			break;
		}
	}
	return new Iterator{dictionary, entries, index};
}

bool sameEntry(const Iterator &a, const Iterator &b)
{
	return a.dictionary == b.dictionary && a.entries == b.entries && a.index == b.index;
}

// Optimal string alignment distance: insertions, deletions, substitutions and swaps of neighbours.
size_t editDistance(const u32string &a, const u32string &b)
{
	std::vector<std::vector<size_t>> d(a.size() + 1, std::vector<size_t>(b.size() + 1));
	for (size_t i = 0; i <= a.size(); ++i) {
		for (size_t j = 0; j <= b.size(); ++j) {
			if (i == 0 || j == 0) {
				d[i][j] = i + j;
				continue;
			}
			d[i][j] = std::min({d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + (a[i - 1] != b[j - 1])});
			if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1])
				d[i][j] = std::min(d[i][j], d[i - 2][j - 2] + 1);
		}
	}
	return d[a.size()][b.size()];
}

// Headwords within edit distance 2 of the folded word: nearest first, then alphabetical; at most 5.
Strings approximateMatches(Definer *definer, const string &word, const string &language)
{
	struct Match {
		size_t distance;
		const Entry *entry;
	};
	std::vector<Match> matches;
	const Entries *entries = entriesOf(definer->dictionary, language);
	u32string key = keyOf(word);
	for (size_t i = 0; entries != nullptr && i < entries->size() && !definer->cancelled; ++i) {
		const Entry &entry = (*entries)[i];
		if (entry.key.size() + 2 >= key.size() && key.size() + 2 >= entry.key.size()) {
			size_t distance = editDistance(entry.key, key);
			if (distance <= 2)
				matches.push_back({distance, &entry});
		}
	}
	std::stable_sort(matches.begin(), matches.end(), [](const Match &a, const Match &b) { return a.distance < b.distance; });
	Strings result;
	for (size_t i = 0; i < matches.size() && result.size() < 5; ++i) {
		if (std::find(result.begin(), result.end(), matches[i].entry->headword) == result.end())
			result.push_back(matches[i].entry->headword);
	}
	return result;
}

// ---- Conjugation and stemming ----

// The form of a verb for one tense and person; only the first word of a phrase is conjugated.
string conjugate(const Language *language, const string &verb, const Tense &tense, size_t person)
{
	size_t space = verb.find(' ');
	string stem = verb.substr(0, space);
	string rest = space == string::npos ? "" : verb.substr(space);
	const string &infinitive = language->infinitiveEnding;
	if (endsWith(stem, infinitive) && stem.size() > infinitive.size())
		stem.resize(stem.size() - infinitive.size());
	const string &ending = tense.endings[person];
	for (const Spelling &spelling : language->spellings) {
		if (!ending.empty() && endsWith(stem, spelling.stemEnding) && spelling.before.find(ending[0]) != string::npos) {
			stem = stem.substr(0, stem.size() - spelling.stemEnding.size()) + spelling.written;
			break;
		}
	}
	return stem + ending + rest;
}

bool isReflexiveEntry(const Entry &entry)
{
	for (const Feature &feature : entry.pos.features) {
		if (feature.type == "reflexive" && feature.value == "yes")
			return true;
	}
	return false;
}

// The verb's form for one tense and person, reflexive verbs led by their pronoun ("me lave").
string verbForms(const Language *language, const Derivation &verb, const Tense &tense, size_t person)
{
	string form = conjugate(language, verb.iterator.entry().headword, tense, person);
	if (verb.reflexive && person < language->reflexivePronouns.size())
		form = language->reflexivePronouns[person] + " " + form;
	return form;
}

Derivation verbDerivation(const Language *language, const Iterator &iterator, bool reflexive)
{
	const Entry &entry = iterator.entry();
	string root = reflexive ? language->reflexivePrefix + " " + entry.headword : entry.headword;
	return Derivation{language->code, root, root, "infinitive", entry.pos, entry.pos, iterator, reflexive};
}

Derivation conjugatedDerivation(const Language *language, const Derivation &verb, size_t tenseIndex, size_t person)
{
	const Tense &tense = language->tenses[tenseIndex];
	Derivation derived = verb;
	derived.form = verbForms(language, verb, tense, person);
	derived.formPos.features.push_back({"tense", tense.name});
	derived.formPos.features.push_back({"person", std::to_string(person + 1)});
	derived.description = tense.name + " (" + tense.pronouns[person] + ")";
	return derived;
}

bool isVerbEntry(const Grammar *grammar, const Iterator *iterator)
{
	return grammar != nullptr && iterator != nullptr && iterator->entry().language == grammar->language->code
		&& iterator->entry().pos.category == "verb";
}

bool isVerb(const Grammar *grammar, const Derivation *verb)
{
	return verb != nullptr && isVerbEntry(grammar, &verb->iterator);
}

// Verb entries with a conjugated form equal to the word, one derivation each (reflexive ones too if asked).
std::vector<Derivation> conjugatedMatches(const Grammar *grammar, const string &word, bool withReflexive)
{
	std::vector<Derivation> found;
	const Language *language = grammar->language;
	const Entries *entries = entriesOf(grammar->dictionary, language->code);
	string lower = lowered(word);
	for (size_t i = 0; entries != nullptr && i < entries->size(); ++i) {
		Iterator iterator{grammar->dictionary, entries, i};
		if (!isVerbEntry(grammar, &iterator))
			continue;
		bool reflexive = withReflexive && isReflexiveEntry(iterator.entry()) && !language->reflexivePrefix.empty();
		for (int r = 0; r <= (reflexive ? 1 : 0); ++r) {
			Derivation verb = verbDerivation(language, iterator, r == 1);
			bool matched = false;
			for (size_t t = 0; t < language->tenses.size() && !matched; ++t) {
				for (size_t p = 0; p < language->tenses[t].pronouns.size() && !matched; ++p) {
					Derivation derived = conjugatedDerivation(language, verb, t, p);
					matched = lowered(derived.form) == lower;
					if (matched)
						found.push_back(derived);
				}
			}
		}
	}
	return found;
}

// Roots of the word from the suffix rules and the conjugation tables, one per root entry.
std::vector<Derivation> stemsOf(Grammar *grammar, const string &word)
{
	std::vector<Derivation> stems;
	const Language *language = grammar->language;
	const Entries *entries = entriesOf(grammar->dictionary, language->code);
	string lower = lowered(word);
	if (entries == nullptr || word.empty())
		return stems;
	auto add = [&](const Derivation &derivation) {
		for (const Derivation &stem : stems) {
			if (sameEntry(stem.iterator, derivation.iterator))
				return;
		}
		if (lowered(derivation.root) != lower)
			stems.push_back(derivation);
	};
	for (const Suffix &suffix : language->suffixes) {
		if (!endsWith(lower, suffix.ending) || lower.size() <= suffix.ending.size())
			continue;
		string root = lower.substr(0, lower.size() - suffix.ending.size()) + suffix.rootEnding;
		u32string key = keyOf(root);
		for (size_t i = lowerBound(*entries, key); i < entries->size() && (*entries)[i].key == key; ++i) {
			const Entry &entry = (*entries)[i];
			if (entry.pos.category != suffix.category || lowered(entry.headword) != root)
				continue;
			PartOfSpeech formPos;
			formPos.category = suffix.category;
			if (!suffix.feature.type.empty())
				formPos.features.push_back(suffix.feature);
			string description = suffix.feature.value.empty() ? suffix.category : suffix.feature.value;
			add(Derivation{language->code, entry.headword, word, description, entry.pos, formPos,
				Iterator{grammar->dictionary, entries, i}});
		}
	}
	for (Derivation &derived : conjugatedMatches(grammar, word, false)) {
		derived.form = word;
		add(derived);
	}
	return grammar->cancelled ? std::vector<Derivation>() : stems;
}

// ---- Numbers ----

string numberWord(const Language *language, unsigned long n)
{
	string word = language->numbers[n];
	std::replace(word.begin(), word.end(), '_', ' ');
	return word;
}

string spellNumber(const Language *language, unsigned long n)
{
	if (n < 100)
		return numberWord(language, n);
	bool thousands = n >= 1000;
	unsigned long unit = thousands ? 1000 : 100, count = n / unit, rest = n % unit;
	const string &one = thousands ? language->oneThousand : language->oneHundred;
	string text = count == 1 && !one.empty() ? one
		: spellNumber(language, count) + " " + (thousands ? language->thousand : language->hundred);
	return rest ? text + " " + spellNumber(language, rest) : text;
}

// A non-negative number below a million spelled in the language's words; "" otherwise.
string translateNumber(const string &code, const string &digits)
{
	auto found = languageRegistry.find(code);
	if (found == languageRegistry.end() || digits.empty() || digits.find_first_not_of("0123456789") != string::npos)
		return "";
	const Language *language = found->second;
	size_t first = std::min(digits.find_first_not_of('0'), digits.size() - 1);
	if (language->numbers.size() < 100 || language->hundred.empty() || language->thousand.empty() || digits.size() - first > 6)
		return "";
	return spellNumber(language, std::stoul(digits.substr(first)));
}

// ---- Java objects ----

jclass findClass(JNIEnv *env, const char *name)
{
	return env->FindClass((string("com/obbelor/android/ulapi/") + name).c_str());
}

jobject newArrayList(JNIEnv *env)
{
	jclass listClass = env->FindClass("java/util/ArrayList");
	jobject list = env->NewObject(listClass, env->GetMethodID(listClass, "<init>", "()V"));
	env->DeleteLocalRef(listClass);
	return list;
}

// Adds the item to the list and drops the local reference to it.
void addToList(JNIEnv *env, jobject list, jobject item)
{
	jclass listClass = env->GetObjectClass(list);
	env->CallBooleanMethod(list, env->GetMethodID(listClass, "add", "(Ljava/lang/Object;)Z"), item);
	env->DeleteLocalRef(listClass);
	env->DeleteLocalRef(item);
}

jobject newPartOfSpeech(JNIEnv *env, const PartOfSpeech &pos)
{
	jclass posClass = findClass(env, "ULJPartOfSpeech");
	jclass featureClass = findClass(env, "ULJFeature");
	if (posClass == nullptr || featureClass == nullptr)
		return nullptr;
	jmethodID featureConstructor = env->GetMethodID(featureClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
	jobject features = newArrayList(env);
	for (const Feature &feature : pos.features) {
		jstring type = toJava(env, feature.type), value = toJava(env, feature.value);
		addToList(env, features, env->NewObject(featureClass, featureConstructor, type, value));
		env->DeleteLocalRef(type);
		env->DeleteLocalRef(value);
	}
	jobject result = env->NewObject(posClass, env->GetMethodID(posClass, "<init>", "()V"));
	jstring category = toJava(env, pos.category);
	env->CallVoidMethod(result, env->GetMethodID(posClass, "setPartOfSpeechCategory", "(Ljava/lang/String;)V"), category);
	env->CallVoidMethod(result, env->GetMethodID(posClass, "setFeatureList", "(Ljava/util/ArrayList;)V"), features);
	env->DeleteLocalRef(category);
	env->DeleteLocalRef(features);
	env->DeleteLocalRef(featureClass);
	env->DeleteLocalRef(posClass);
	return result;
}

// Wraps a new native copy of the derivation in a ULJDerivation, which then owns it.
jobject newDerivation(JNIEnv *env, const Derivation &derivation)
{
	jclass derivationClass = findClass(env, "ULJDerivation");
	if (derivationClass == nullptr)
		return nullptr;
	Derivation *copy = new Derivation(derivation);
	jobject result = env->NewObject(derivationClass, env->GetMethodID(derivationClass, "<init>", "(J)V"), toHandle(copy));
	if (result == nullptr)
		delete copy;
	env->DeleteLocalRef(derivationClass);
	return result;
}

jobject newDerivationList(JNIEnv *env, const std::vector<Derivation> &derivations)
{
	jobject list = newArrayList(env);
	for (const Derivation &derivation : derivations) {
		if (jobject item = newDerivation(env, derivation))
			addToList(env, list, item);
	}
	return list;
}

// One section per tense, one row per person; the target's tense of the same index conjugates
// the translation verb (the verb entry's first translation).
jobject newFullConjugation(JNIEnv *env, const Grammar *grammar, const Grammar *target, const Derivation &verb)
{
	jclass fullClass = findClass(env, "ULJFullConjugation");
	jclass sectionClass = findClass(env, "ULJFullConjugation$ULJTenseSection");
	jclass rowClass = findClass(env, "ULJFullConjugation$ULJConjugation");
	if (fullClass == nullptr || sectionClass == nullptr || rowClass == nullptr)
		return nullptr;
	jmethodID sectionConstructor = env->GetMethodID(sectionClass, "<init>",
		"(Lcom/obbelor/android/ulapi/ULJFullConjugation;Ljava/lang/String;Ljava/util/ArrayList;)V");
	jmethodID rowConstructor = env->GetMethodID(rowClass, "<init>",
		"(Lcom/obbelor/android/ulapi/ULJFullConjugation;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	jobject full = env->NewObject(fullClass, env->GetMethodID(fullClass, "<init>", "()V"));
	const Language *language = grammar->language;
	const Entry &entry = verb.iterator.entry();
	string translation = target && !entry.translations.empty() ? entry.translations[0] : "";
	if (translation.compare(0, 3, "to ") == 0)
		translation = translation.substr(3);
	jobject sections = newArrayList(env);
	for (size_t t = 0; t < language->tenses.size(); ++t) {
		const Tense &tense = language->tenses[t];
		const Tense *targetTense = !translation.empty() && t < target->language->tenses.size() ? &target->language->tenses[t] : nullptr;
		jobject rows = newArrayList(env);
		for (size_t p = 0; p < tense.pronouns.size(); ++p) {
			bool translated = targetTense != nullptr && p < targetTense->pronouns.size();
			jstring strings[4] = {toJava(env, tense.pronouns[p]), toJava(env, verbForms(language, verb, tense, p)),
				toJava(env, translated ? targetTense->pronouns[p] : ""),
				toJava(env, translated ? conjugate(target->language, translation, *targetTense, p) : "")};
			addToList(env, rows, env->NewObject(rowClass, rowConstructor, full, strings[0], strings[1], strings[2], strings[3]));
			for (jstring s : strings)
				env->DeleteLocalRef(s);
		}
		jstring name = toJava(env, tense.name);
		addToList(env, sections, env->NewObject(sectionClass, sectionConstructor, full, name, rows));
		env->DeleteLocalRef(name);
		env->DeleteLocalRef(rows);
	}
	jstring infinitive = toJava(env, verb.root), translationText = toJava(env, translation);
	env->CallVoidMethod(full, env->GetMethodID(fullClass, "initialize", "(Ljava/lang/String;Ljava/lang/String;Ljava/util/ArrayList;)V"),
		infinitive, translationText, sections);
	for (jobject local : std::initializer_list<jobject>{infinitive, translationText, sections, rowClass, sectionClass, fullClass})
		env->DeleteLocalRef(local);
	return full;
}

// ---- Rendering: UTF-16 text with named ranges (end exclusive) in the same units ----

struct Rendering {
	struct Attribute {
		const char *name;
		int start, end;
	};
	std::u16string text;
	std::vector<Attribute> attributes;

	void append(const string &s, const char *name = nullptr)
	{
		int start = static_cast<int>(text.size());
		text += toUtf16(s);
		if (name != nullptr)
			mark(name, start);
	}

	void mark(const char *name, int start)
	{
		if (static_cast<int>(text.size()) > start)
			attributes.push_back({name, start, static_cast<int>(text.size())});
	}

	// A boxed note whose [word] cross-references lose their brackets and become forward lookups.
	void appendNote(const string &note)
	{
		int start = static_cast<int>(text.size());
		size_t i = 0, open, close;
		while ((open = note.find('[', i)) != string::npos && (close = note.find(']', open)) != string::npos) {
			append(note.substr(i, open - i));
			append(note.substr(open + 1, close - open - 1), "forward_lookup");
			i = close + 1;
		}
		append(note.substr(i));
		mark("box", start);
	}

	jstring emit(JNIEnv *env, jobject list) const
	{
		jclass attributeClass = findClass(env, "ULJRendererAttribute");
		if (attributeClass == nullptr)
			return nullptr;
		jmethodID constructor = env->GetMethodID(attributeClass, "<init>", "(Ljava/lang/String;II)V");
		for (size_t i = 0; list != nullptr && i < attributes.size(); ++i) {
			jstring name = env->NewStringUTF(attributes[i].name);
			addToList(env, list, env->NewObject(attributeClass, constructor, name, attributes[i].start, attributes[i].end));
			env->DeleteLocalRef(name);
		}
		env->DeleteLocalRef(attributeClass);
		return env->NewString(reinterpret_cast<const jchar *>(text.data()), static_cast<jsize>(text.size()));
	}
};

// The whole entry: headword, category, numbered translations, then the note.
Rendering renderFull(const Entry &entry)
{
	Rendering r;
	r.append(entry.headword, "headword");
	r.append("\n");
	r.append(entry.pos.category, "posp");
	for (size_t i = 0; i < entry.translations.size(); ++i) {
		r.append("\n");
		r.append(std::to_string(i + 1) + ".", "number");
		r.append(" ");
		r.append(entry.translations[i], "reverse_lookup");
	}
	if (!entry.note.empty()) {
		r.append("\n");
		r.appendNote(entry.note);
	}
	return r;
}

Rendering renderPreviewDefinitions(const Entry &entry)
{
	Rendering r;
	r.append(entry.pos.category, "preview_definition_posp");
	r.append("  ");
	r.append(join(entry.translations, "; "), "preview_definition");
	return r;
}

// For example "houses  plural of house".
Rendering renderDissection(const Derivation &derivation)
{
	Rendering r;
	r.append(derivation.form + "  ");
	r.append(derivation.description + " of", "preview_definition_posp");
	r.append(" ");
	r.append(derivation.root, "preview_headword");
	return r;
}

// ---- Factory helpers ----

Dictionary *dictionaryForPair(Factory *factory, const string &first, const string &second)
{
	for (size_t i = factory ? factory->dictionaries.size() : 0; i-- > 0;) {
		Dictionary *d = factory->dictionaries[i];
		if ((d->firstLanguage == first && d->secondLanguage == second) || (d->firstLanguage == second && d->secondLanguage == first))
			return d;
	}
	return nullptr;
}

Language *languageFor(Factory *factory, const string &code)
{
	for (size_t i = factory ? factory->languages.size() : 0; i-- > 0;) {
		if (factory->languages[i]->code == code)
			return factory->languages[i];
	}
	auto found = languageRegistry.find(code);
	return found == languageRegistry.end() ? nullptr : found->second;
}

jlong definerFor(const Dictionary *dictionary)
{
	if (dictionary == nullptr)
		return 0;
	for (Definer *definer : definers) {
		if (definer->dictionary == dictionary)
			return toHandle(definer);
	}
	definers.push_back(new Definer{dictionary});
	return toHandle(definers.back());
}

jlong grammarFor(const Language *language, const Dictionary *dictionary)
{
	if (language == nullptr || dictionary == nullptr)
		return 0;
	for (Grammar *grammar : grammars) {
		if (grammar->language == language && grammar->dictionary == dictionary)
			return toHandle(grammar);
	}
	grammars.push_back(new Grammar{language, dictionary});
	return toHandle(grammars.back());
}

const Entry *entryOf(jlong iteratorHandle)
{
	Iterator *iterator = fromHandle<Iterator>(iteratorHandle);
	return iterator == nullptr ? nullptr : &iterator->entry();
}

// A string read from the object behind a handle, or null for a zero handle.
template <class T, class Get> jstring stringOf(JNIEnv *env, jlong handle, Get get)
{
	std::lock_guard<std::mutex> lock(engineMutex);
	T *object = fromHandle<T>(handle);
	return object ? toJava(env, get(*object)) : nullptr;
}

template <class T, class Get> jobject posOf(JNIEnv *env, jlong handle, Get get)
{
	std::lock_guard<std::mutex> lock(engineMutex);
	T *object = fromHandle<T>(handle);
	return object ? newPartOfSpeech(env, get(*object)) : nullptr;
}

// Runs a step on the iterator behind a handle, if any.
template <class Step> jboolean onIterator(jlong handle, Step step)
{
	std::lock_guard<std::mutex> lock(engineMutex);
	Iterator *iterator = fromHandle<Iterator>(handle);
	return iterator != nullptr && step(*iterator) ? JNI_TRUE : JNI_FALSE;
}

void retire(Factory *factory)
{
	retiredDictionaries.insert(retiredDictionaries.end(), factory->dictionaries.begin(), factory->dictionaries.end());
	retiredLanguages.insert(retiredLanguages.end(), factory->languages.begin(), factory->languages.end());
	factory->dictionaries.clear();
	factory->languages.clear();
}

} // namespace

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_com_obbelor_android_ulapi_##name
#define ENGINE_LOCK std::lock_guard<std::mutex> lock(engineMutex)

// ---- JNI: ULJFactory and the data sources ----

JNI(jlong, ULJFactory_jniGetULFactory)(JNIEnv *, jclass, jstring)
{
	ENGINE_LOCK;
	Factory *factory = new Factory();
	liveFactories.insert(factory);
	return toHandle(factory);
}

JNI(void, ULJFactory_jniDeleteULFactory)(JNIEnv *, jclass, jlong factoryHandle)
{
	ENGINE_LOCK;
	if (Factory *factory = liveFactory(factoryHandle)) {
		retire(factory);
		liveFactories.erase(factory);
		delete factory;
	}
}

JNI(void, ULJFactory_jniClearULFactory)(JNIEnv *, jclass, jlong factoryHandle)
{
	ENGINE_LOCK;
	if (Factory *factory = liveFactory(factoryHandle))
		retire(factory);
}

JNI(void, ULJFactory_jniFreeInessentialMemory)(JNIEnv *, jclass, jlong)
{
}

JNI(jlong, ULJFactory_jniAddDictionaryDataSource)(JNIEnv *env, jclass, jstring fileName, jlong factoryHandle)
{
	string path = fromJava(env, fileName);
	ENGINE_LOCK;
	Factory *factory = liveFactory(factoryHandle);
	Dictionary *dictionary = factory ? loadDictionary(path) : nullptr;
	if (dictionary == nullptr)
		return 0;
	// A file added again replaces its earlier copy.
	for (auto i = factory->dictionaries.begin(); i != factory->dictionaries.end(); ++i) {
		if ((*i)->identifier == path) {
			retiredDictionaries.push_back(*i);
			factory->dictionaries.erase(i);
			break;
		}
	}
	factory->dictionaries.push_back(dictionary);
	return toHandle(dictionary);
}

JNI(jlong, ULJFactory_jniAddLanguageDataSource)(JNIEnv *env, jclass, jstring fileName, jlong factoryHandle)
{
	string path = fromJava(env, fileName);
	ENGINE_LOCK;
	Factory *factory = liveFactory(factoryHandle);
	Language *language = factory ? loadLanguage(path) : nullptr;
	if (language == nullptr)
		return 0;
	factory->languages.push_back(language);
	languageRegistry[language->code] = language;
	return toHandle(language);
}

JNI(jlong, ULJFactory_jniGetDefiner__JJJJ)(JNIEnv *, jclass, jlong dictionary, jlong, jlong, jlong)
{
	ENGINE_LOCK;
	return definerFor(fromHandle<Dictionary>(dictionary));
}

JNI(jlong, ULJFactory_jniGetDefiner__Ljava_lang_String_2Ljava_lang_String_2J)(JNIEnv *env, jclass, jstring first, jstring second, jlong factoryHandle)
{
	string firstCode = fromJava(env, first), secondCode = fromJava(env, second);
	ENGINE_LOCK;
	return definerFor(dictionaryForPair(liveFactory(factoryHandle), firstCode, secondCode));
}

JNI(jlong, ULJFactory_jniGetStemmer__JJJ)(JNIEnv *, jclass, jlong language, jlong dictionary, jlong)
{
	ENGINE_LOCK;
	return grammarFor(fromHandle<Language>(language), fromHandle<Dictionary>(dictionary));
}

JNI(jlong, ULJFactory_jniGetStemmer__Ljava_lang_String_2Ljava_lang_String_2J)(JNIEnv *env, jclass, jstring first, jstring second, jlong factoryHandle)
{
	string firstCode = fromJava(env, first), secondCode = fromJava(env, second);
	ENGINE_LOCK;
	Factory *factory = liveFactory(factoryHandle);
	return grammarFor(languageFor(factory, firstCode), dictionaryForPair(factory, firstCode, secondCode));
}

JNI(jlong, ULJFactory_jniGetConjugator__JJJ)(JNIEnv *, jclass, jlong language, jlong dictionary, jlong)
{
	ENGINE_LOCK;
	return grammarFor(fromHandle<Language>(language), fromHandle<Dictionary>(dictionary));
}

JNI(jlong, ULJFactory_jniGetConjugator__Ljava_lang_String_2Ljava_lang_String_2J)(JNIEnv *env, jclass, jstring first, jstring second, jlong factoryHandle)
{
	string firstCode = fromJava(env, first), secondCode = fromJava(env, second);
	ENGINE_LOCK;
	Factory *factory = liveFactory(factoryHandle);
	return grammarFor(languageFor(factory, firstCode), dictionaryForPair(factory, firstCode, secondCode));
}

JNI(jstring, ULJDictionaryDataSource_jniGetFirstLanguage)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Dictionary>(env, handle, [](const Dictionary &d) { return d.firstLanguage; });
}

JNI(jstring, ULJDictionaryDataSource_jniGetSecondLanguage)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Dictionary>(env, handle, [](const Dictionary &d) { return d.secondLanguage; });
}

JNI(jstring, ULJDictionaryDataSource_jniGetForestType)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Dictionary>(env, handle, [](const Dictionary &d) { return d.forest; });
}

JNI(jstring, ULJDictionaryDataSource_jniGetDictionaryDataSourceIdentifier)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Dictionary>(env, handle, [](const Dictionary &d) { return d.identifier; });
}

JNI(jstring, ULJLanguageDataSource_jniGetLanguageDataSourceLanguage)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Language>(env, handle, [](const Language &l) { return l.code; });
}

JNI(jstring, ULJLanguageDataSource_jniGetLanguageDataSourceIdentifier)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Language>(env, handle, [](const Language &l) { return l.identifier; });
}

// ---- JNI: ULJDefiner and ULJDictionaryIterator ----

JNI(void, ULJDefiner_jniDefinerCancel)(JNIEnv *, jclass, jlong handle)
{
	// No lock: cancelling must not wait for the search it cancels.
	if (Definer *definer = fromHandle<Definer>(handle))
		definer->cancelled = true;
}

JNI(jobject, ULJDefiner_jniULDefinerGetApproximateMatches)(JNIEnv *env, jclass, jstring word, jstring language, jlong handle)
{
	string text = fromJava(env, word), code = fromJava(env, language);
	Strings matches;
	{
		ENGINE_LOCK;
		if (Definer *definer = fromHandle<Definer>(handle)) {
			definer->cancelled = false;
			matches = approximateMatches(definer, text, code);
		}
	}
	jobject list = newArrayList(env);
	for (const string &match : matches)
		addToList(env, list, toJava(env, match));
	return list;
}

JNI(jlong, ULJDefiner_jniULDefinerFind)(JNIEnv *env, jclass, jstring word, jstring language, jlong handle)
{
	string text = fromJava(env, word), code = fromJava(env, language);
	ENGINE_LOCK;
	Definer *definer = fromHandle<Definer>(handle);
	return definer ? toHandle(findEntry(definer->dictionary, text, code)) : 0;
}

JNI(jboolean, ULJDictionaryIterator_jniULDictionaryIteratorIsEqual)(JNIEnv *, jclass, jlong first, jlong second)
{
	ENGINE_LOCK;
	Iterator *a = fromHandle<Iterator>(first), *b = fromHandle<Iterator>(second);
	return a != nullptr && b != nullptr && sameEntry(*a, *b) ? JNI_TRUE : JNI_FALSE;
}

JNI(jlong, ULJDictionaryIterator_jniULDictionaryIteratorClone)(JNIEnv *, jclass, jlong handle)
{
	ENGINE_LOCK;
	Iterator *iterator = fromHandle<Iterator>(handle);
	return iterator ? toHandle(new Iterator(*iterator)) : 0;
}

JNI(jstring, ULJDictionaryIterator_jniULDictionaryIteratorGetText)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Iterator>(env, handle, [](const Iterator &i) { return i.entry().headword; });
}

JNI(jstring, ULJDictionaryIterator_jniULDictionaryIteratorGetSearchLanguage)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Iterator>(env, handle, [](const Iterator &i) { return i.entry().language; });
}

JNI(jstring, ULJDictionaryIterator_jniULDictionaryIteratorGetTranslationLanguage)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Iterator>(env, handle, [](const Iterator &i) { return otherLanguage(i.dictionary, i.entry().language); });
}

JNI(jobject, ULJDictionaryIterator_jniULDictionaryIteratorGetPartOfSpeech)(JNIEnv *env, jclass, jlong handle)
{
	return posOf<Iterator>(env, handle, [](const Iterator &i) { return i.entry().pos; });
}

JNI(jstring, ULJDictionaryIterator_jniULDictionaryIteratorGetIndexKey)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Iterator>(env, handle, [](const Iterator &i) { return i.entry().headword; });
}

JNI(jlong, ULJDictionaryIterator_jniULDictionaryIteratorGetIndexRank)(JNIEnv *, jclass, jlong handle)
{
	ENGINE_LOCK;
	const Entry *entry = entryOf(handle);
	return entry ? entry->rank : 0;
}

JNI(jboolean, ULJDictionaryIterator_jniULDictionaryIteratorCanIncrement)(JNIEnv *, jclass, jlong handle)
{
	return onIterator(handle, [](Iterator &i) { return i.index + 1 < i.entries->size(); });
}

JNI(void, ULJDictionaryIterator_jniULDictionaryIteratorIncrement)(JNIEnv *, jclass, jlong handle)
{
	onIterator(handle, [](Iterator &i) { return i.index + 1 < i.entries->size() && ++i.index; });
}

JNI(jboolean, ULJDictionaryIterator_jniULDictionaryIteratorCanDecrement)(JNIEnv *, jclass, jlong handle)
{
	return onIterator(handle, [](Iterator &i) { return i.index > 0; });
}

JNI(void, ULJDictionaryIterator_jniULDictionaryIteratorDecrement)(JNIEnv *, jclass, jlong handle)
{
	onIterator(handle, [](Iterator &i) { return i.index > 0 && i.index--; });
}

JNI(void, ULJDictionaryIterator_jniULDictionaryIteratorToRenderingRoot)(JNIEnv *, jclass, jlong)
{
	// Plain entries are their own rendering roots.
}

JNI(void, ULJDictionaryIterator_jniDeleteULDictionaryIterator)(JNIEnv *, jclass, jlong handle)
{
	ENGINE_LOCK;
	delete fromHandle<Iterator>(handle);
}

// ---- JNI: ULJDerivation ----

JNI(jlong, ULJDerivation_jniULDerivationClone)(JNIEnv *, jclass, jlong handle)
{
	ENGINE_LOCK;
	Derivation *derivation = fromHandle<Derivation>(handle);
	return derivation ? toHandle(new Derivation(*derivation)) : 0;
}

JNI(void, ULJDerivation_jniDeleteULDerivation)(JNIEnv *, jclass, jlong handle)
{
	ENGINE_LOCK;
	delete fromHandle<Derivation>(handle);
}

JNI(jstring, ULJDerivation_jniULDerivationGetFeatureValue)(JNIEnv *env, jclass, jstring feature, jlong handle)
{
	string type = fromJava(env, feature);
	ENGINE_LOCK;
	if (Derivation *derivation = fromHandle<Derivation>(handle)) {
		for (const Feature &f : derivation->formPos.features) {
			if (f.type == type)
				return toJava(env, f.value);
		}
	}
	return nullptr;
}

JNI(jstring, ULJDerivation_jniULDerivationGetLanguage)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Derivation>(env, handle, [](const Derivation &d) { return d.language; });
}

JNI(jstring, ULJDerivation_jniULDerivationGetRoot)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Derivation>(env, handle, [](const Derivation &d) { return d.root; });
}

JNI(jstring, ULJDerivation_jniULDerivationGetDerivedForm)(JNIEnv *env, jclass, jlong handle)
{
	return stringOf<Derivation>(env, handle, [](const Derivation &d) { return d.form; });
}

JNI(jobject, ULJDerivation_jniULDerivationGetRootPartOfSpeech)(JNIEnv *env, jclass, jlong handle)
{
	return posOf<Derivation>(env, handle, [](const Derivation &d) { return d.rootPos; });
}

JNI(jobject, ULJDerivation_jniULDerivationGetDerivedFormPartOfSpeech)(JNIEnv *env, jclass, jlong handle)
{
	return posOf<Derivation>(env, handle, [](const Derivation &d) { return d.formPos; });
}

JNI(jlong, ULJDerivation_jniULDerivationGetRootDictionaryIterator)(JNIEnv *, jclass, jlong handle)
{
	ENGINE_LOCK;
	Derivation *derivation = fromHandle<Derivation>(handle);
	return derivation ? toHandle(new Iterator(derivation->iterator)) : 0;
}

// ---- JNI: ULJStemmer and ULJConjugator ----

JNI(jobject, ULJStemmer_jniStemmerGetStems)(JNIEnv *env, jclass, jstring word, jlong handle)
{
	string text = fromJava(env, word);
	ENGINE_LOCK;
	std::vector<Derivation> stems;
	if (Grammar *stemmer = fromHandle<Grammar>(handle)) {
		stemmer->cancelled = false;
		stems = stemsOf(stemmer, text);
	}
	return newDerivationList(env, stems);
}

JNI(void, ULJStemmer_jniStemmerCancel)(JNIEnv *, jclass, jlong handle)
{
	// No lock: cancelling must not wait for the search it cancels.
	if (Grammar *stemmer = fromHandle<Grammar>(handle))
		stemmer->cancelled = true;
}

JNI(jobject, ULJConjugator_jniConjugatorGetVerbsMatchingVerbForm)(JNIEnv *env, jclass, jstring verbForm, jlong handle)
{
	string form = fromJava(env, verbForm);
	ENGINE_LOCK;
	std::vector<Derivation> verbs;
	if (Grammar *conjugator = fromHandle<Grammar>(handle)) {
		for (const Derivation &match : conjugatedMatches(conjugator, form, true))
			verbs.push_back(verbDerivation(conjugator->language, match.iterator, match.reflexive));
	}
	return newDerivationList(env, verbs);
}

JNI(jobject, ULJConjugator_jniConjugatorGetConjugation)(JNIEnv *env, jclass, jlong verbHandle, jstring tense, jstring person, jlong handle)
{
	string tenseName = fromJava(env, tense), personText = fromJava(env, person);
	ENGINE_LOCK;
	Grammar *conjugator = fromHandle<Grammar>(handle);
	Derivation *verb = fromHandle<Derivation>(verbHandle);
	if (!isVerb(conjugator, verb))
		return nullptr;
	const Language *language = conjugator->language;
	size_t number = personText.size() == 1 && personText[0] >= '1' && personText[0] <= '9' ? personText[0] - '0' : 0;
	for (size_t t = 0; t < language->tenses.size(); ++t) {
		if (keyOf(language->tenses[t].name) == keyOf(tenseName) && number >= 1 && number <= language->tenses[t].pronouns.size())
			return newDerivation(env, conjugatedDerivation(language, *verb, t, number - 1));
	}
	return nullptr;
}

JNI(jobject, ULJConjugator_jniConjugatorGetFullConjugation)(JNIEnv *env, jclass, jlong verbHandle, jlong targetHandle, jlong handle)
{
	ENGINE_LOCK;
	Grammar *conjugator = fromHandle<Grammar>(handle);
	Derivation *verb = fromHandle<Derivation>(verbHandle);
	if (!isVerb(conjugator, verb))
		return nullptr;
	return newFullConjugation(env, conjugator, fromHandle<Grammar>(targetHandle), *verb);
}

JNI(jobject, ULJConjugator_jniConjugatorGetVerb)(JNIEnv *env, jclass, jlong iteratorHandle, jlong handle)
{
	ENGINE_LOCK;
	Grammar *conjugator = fromHandle<Grammar>(handle);
	Iterator *iterator = fromHandle<Iterator>(iteratorHandle);
	if (!isVerbEntry(conjugator, iterator))
		return nullptr;
	return newDerivation(env, verbDerivation(conjugator->language, *iterator, false));
}

JNI(jobject, ULJConjugator_jniConjugatorGetReflexiveVerb)(JNIEnv *env, jclass, jlong iteratorHandle, jlong handle)
{
	ENGINE_LOCK;
	Grammar *conjugator = fromHandle<Grammar>(handle);
	Iterator *iterator = fromHandle<Iterator>(iteratorHandle);
	if (!isVerbEntry(conjugator, iterator) || !isReflexiveEntry(iterator->entry()) || conjugator->language->reflexivePrefix.empty())
		return nullptr;
	return newDerivation(env, verbDerivation(conjugator->language, *iterator, true));
}

// ---- JNI: ULJCollator, ULJNumberTranslator and ULJRenderer ----

JNI(jlong, ULJCollator_jniGetCollator)(JNIEnv *, jclass, jstring)
{
	// One folding collator serves every language.
	return toHandle(&collatorToken);
}

JNI(jint, ULJCollator_jniCompare)(JNIEnv *env, jclass, jstring source, jstring target, jboolean matchCase, jboolean matchDiacritics, jlong)
{
	std::u32string a = fold(toUtf32(fromJava(env, source)), !matchCase, !matchDiacritics);
	std::u32string b = fold(toUtf32(fromJava(env, target)), !matchCase, !matchDiacritics);
	return a < b ? -1 : (b < a ? 1 : 0);
}

JNI(jstring, ULJNumberTranslator_jniTranslateNumber)(JNIEnv *env, jclass, jstring language, jstring number)
{
	string code = fromJava(env, language), digits = fromJava(env, number);
	ENGINE_LOCK;
	return toJava(env, translateNumber(code, digits));
}

JNI(jstring, ULJRenderer_jniULRendererRenderPreviewHeadword)(JNIEnv *env, jclass, jlong handle, jobject attributes)
{
	ENGINE_LOCK;
	Rendering r;
	if (const Entry *entry = entryOf(handle))
		r.append(entry->headword, "preview_headword");
	return r.emit(env, attributes);
}

JNI(jstring, ULJRenderer_jniULRendererRenderPreviewDefinitions)(JNIEnv *env, jclass, jlong handle, jobject attributes)
{
	ENGINE_LOCK;
	const Entry *entry = entryOf(handle);
	return (entry ? renderPreviewDefinitions(*entry) : Rendering()).emit(env, attributes);
}

JNI(jstring, ULJRenderer_jniULRendererRenderDissectionHeadword)(JNIEnv *env, jclass, jlong handle, jobject attributes)
{
	ENGINE_LOCK;
	Derivation *derivation = fromHandle<Derivation>(handle);
	return (derivation ? renderDissection(*derivation) : Rendering()).emit(env, attributes);
}

JNI(jstring, ULJRenderer_jniULRendererRenderVerbPreview)(JNIEnv *env, jclass, jlong handle, jobject attributes)
{
	ENGINE_LOCK;
	Rendering r;
	if (Derivation *derivation = fromHandle<Derivation>(handle))
		r.append(derivation->root, "preview_headword");
	return r.emit(env, attributes);
}

JNI(jstring, ULJRenderer_jniULRendererRender)(JNIEnv *env, jclass, jlong handle, jobject attributes)
{
	ENGINE_LOCK;
	const Entry *entry = entryOf(handle);
	return (entry ? renderFull(*entry) : Rendering()).emit(env, attributes);
}
