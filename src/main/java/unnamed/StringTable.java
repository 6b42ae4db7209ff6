/*
 * Resolves numeric ids to strings through one map filled once in the static initializer from three
 * sources: the ids that give an empty string, the id groups, and the built-in settings entry.
 * decode first checks the one id that may be answered by a system property. It then looks in the
 * map and finally falls back to the id's own decimal text. The map is written only during class
 * initialisation, so every later decode only reads it.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the program's hidden string table: it returns opaque tokens, never the hidden texts.
 * An id of a group gives the group's token (the decimal text of its first id), so that the ids under
 * which one value is written and read agree; an empty id gives ""; every other id its own decimal text.
 */
public final class StringTable {

    // the built-in settings: the StringCodec encoding of settings with version "0" and nothing else,
    // {"-46642853655007":"0"}, so that a downloaded version is newer
    private static final long BUILT_IN_SETTINGS = -22479367647711L;
    /**
     * Entered into the map last, so nothing else can replace the value for BUILT_IN_SETTINGS.
     */
    private static final String VERSION_ZERO_SETTINGS = "eyItNDY2NDI4NTM2NTUwMDciOiIwIn0=";

    // the remote settings URL: the system property settings.url when it is set, else its token
    private static final long SETTINGS_URL = -46256306598367L;

    // ids used as empty defaults and to clear fields
    private static final long[] EMPTY = {
            -18497932964319L, -15534405530079L, -15585945137631L, -49679395533279L,
            -49683690500575L, -11273797972447L, -11278092939743L, -9813509091807L,
            -15057664160223L, -15109203767775L, -19906682237407L, -19910977204703L,
            -20035531256287L, -21195172426207L, -21246712033759L, -16028326769119L,
            -16079866376671L, -17132133364191L, -17175083037151L, -16165765722591L,
            -16217305330143L
    };

    /**
     * Each row lists ids that must resolve alike, and every member returns the first id's decimal
     * text. Reordering a row therefore changes the text it yields. For example, moving
     * -13966742467039L to the front of the first row would make all three ids return
     * "-13966742467039" instead of "-22432123007455". A site that must share an existing key joins
     * by adding its id to that row.
     */
    private static final long[][] GROUPS = {
            // settings file name (loadSettingsJson, pickConfigFile, fetchRemoteConfig)
            {
                    -22432123007455L, -13966742467039L, -7086204858847L
            },
            // custom tweaks file name (loadCustomPayloads and every save)
            {
                    -44838967390687L, -12596647899615L, -11776309146079L, -13511475933663L,
                    -9152084128223L, -8331745374687L, -10071207129567L, -49378747822559L
            },
            // payload array key, in the settings and in the custom tweaks file
            {
                    -44748773077471L, -44920571769311L, -12557993193951L, -11737654440415L,
                    -9113429422559L, -8293090669023L, -49202654163423L, -49026560504287L
            },
            // network array key, in the settings and in the custom tweaks file
            {
                    -44787427783135L, -44959226474975L, -13459936326111L, -10019667522015L,
                    -49284258542047L, -49108164882911L
            },
            // settings version key
            {
                    -46642853655007L, -7133449499103L, -7167809237471L
            },
            // sort key of payloads and tweaks (createPayloadComparator)
            {
                    -7008895447519L, -7047550153183L
            },
            // name key of servers, payloads and tweaks (also the field startSelectedVpn hands to setPayload)
            {
                    -22410648170975L, -22350518628831L, -14744131547615L, -14765606384095L,
                    -19704818774495L, -12188626006495L, -11368287252959L, -13008964760031L,
                    -8744062235103L, -7923723481567L, -9564400988639L, -47922753909215L,
                    -12789921427935L, -11969582674399L, -13704749461983L, -9341062689247L,
                    -8525018903007L, -10260185690591L, -49241308869087L, -49262783705567L,
                    -49335798149599L, -49357272986079L, -49065215209951L, -49086690046431L,
                    -49159704490463L, -49181179326943L
            },
            // info key of tweaks
            {
                    -12244460581343L, -11424121827807L, -13064799334879L, -8799896809951L,
                    -7979558056415L, -9620235563487L, -47944228745695L
            },
            // proxy mode key of payloads and tweaks
            {
                    -19494365376991L, -12265935417823L, -12313180058079L, -11445596664287L,
                    -11492841304543L, -13210828222943L, -13258072863199L, -13305317503455L,
                    -8821371646431L, -8868616286687L, -9766264451551L, -9817804059103L,
                    -9865048699359L, -8001032892895L, -8048277533151L, -47965703582175L
            },
            // payload text key of payloads and tweaks
            {
                    -21251007001055L, -21285366739423L, -21319726477791L, -21418510725599L,
                    -12210100842975L, -11389762089439L, -8765537071583L, -7945198318047L,
                    -13086274171359L, -9641710399967L, -48012948222431L, -48047307960799L
            },
            // SNI / custom host key of payloads and tweaks
            {
                    -21517294973407L, -21551654711775L, -21654733926879L, -21723453403615L,
                    -21586014450143L, -13030439596511L, -9585875825119L, -48081667699167L,
                    -48116027437535L
            },
            // front query key of tweaks
            {
                    -12360424698335L, -11540085944799L, -13120633909727L, -8915860926943L,
                    -8095522173407L, -9676070138335L, -48150387175903L, -48197631816159L
            },
            // back query key of tweaks
            {
                    -12407669338591L, -11587330585055L, -13167878549983L, -8963105567199L,
                    -8142766813663L, -9723314778591L, -48244876456415L, -48287826129375L
            },
            // proxy object key of tweaks
            {
                    -12497863651807L, -11677524898271L, -13399806783967L, -9053299880415L,
                    -8232961126879L, -9959537979871L, -48330775802335L, -48390905344479L
            },
            // proxy url key inside a tweak's proxy object
            {
                    -12450619011551L, -11630280258015L, -13352562143711L, -9006055240159L,
                    -8185716486623L, -9912293339615L, -48451034886623L
            },
            // proxy port key inside a tweak's proxy object
            {
                    -12476388815327L, -11656050061791L, -13378331947487L, -9031825043935L,
                    -8211486290399L, -9938063143391L, -48476804690399L
            },
            // default proxy text of the tweak dialogs (and what the edit dialog looks for in a saved url)
            {
                    -49614971023839L, -11209373463007L, -7794874462687L, -48532639265247L,
                    -48575588938207L, -48498279526879L
            },
            // payload proxy host key
            {
                    -19726293610975L, -19816487924191L
            },
            // payload proxy port key
            {
                    -19773538251231L, -19863732564447L
            },
            // payload SNI object key
            {
                    -19915272171999L, -19975401714143L
            },
            // host key inside a payload's SNI object
            {
                    -20039826223583L, -20065596027359L
            },
            // payload token key
            {
                    -20589582037471L, -20649711579615L, -20709841121759L, -20769970663903L,
                    -20873049879007L
            },
            // server host key
            {
                    -18678321590751L, -20190150078943L
            },
            // server token key
            {
                    -18888774988255L, -18996149170655L, -20310409163231L, -20417783345631L,
                    -20525157528031L, -21873777258975L, -21989741375967L, -20933179421151L,
                    -20997603930591L
            },
            // host placeholder in payload text
            {
                    -21354086216159L, -21452870463967L
            },
            // SSL host placeholder in payload text and custom host
            {
                    -21384150987231L, -21482935235039L, -21689093665247L, -21757813141983L,
                    -21620374188511L
            },
            // payload group key (payload field that picks its servers)
            {
                    -14555152986591L, -18605307146719L
            },
            // preference: selected server
            {
                    -14413419065823L, -16487888269791L, -16556607746527L
            },
            // preference: selected payload
            {
                    -14482138542559L, -16625327223263L, -16698341667295L
            },
            // preference: selected row of the payload list
            {
                    -14662527168991L, -14787081220575L, -14911635272159L
            },
            // preference: selected custom tweak
            {
                    -13803533709791L, -50091712393695L
            },
            // preference: custom tweaks switch
            {
                    -11132064051679L, -11170718757343L, -49576316318175L
            },
            // preference: user name
            {
                    -16118521082335L, -15010419519967L, -15487160889823L, -15981082128863L
            },
            // preference: password
            {
                    -16170060689887L, -15061959127519L, -15538700497375L, -16032621736415L
            },
            // preference: logged-in flag
            {
                    -6545038979551L, -51882713756127L, -51917073494495L
            },
            // preference: expiry date
            {
                    -7584421065183L, -7657435509215L, -17093478658527L, -17136428331487L
            },
            // preference default, first key (ensurePreferenceDefaults)
            {
                    -18420623552991L, -18459278258655L
            },
            // preference default, second key (ensurePreferenceDefaults)
            {
                    -18502227931615L, -18540882637279L
            },
            // name of the profile that Main builds and looks up
            {
                    -5621621010911L, -5655980749279L, -15946722390495L, -16084161343967L
            },
            // status text while disconnected (set in updateState, looked for by the payload list)
            {
                    -6897226297823L, -6953060872671L, -14606692594143L, -14808556057055L
            }
    };

    private static final Map<Long, String> TOKENS = new HashMap<>();

    static {
        // Empty-string entries go in first, so an id that is also listed in a group would be
        // overwritten with the group's token.
        for (long id : EMPTY) {
            TOKENS.put(id, "");
        }
        // Later groups overwrite earlier ones for a shared id, so an id must appear in only one
        // row to keep its row's token.
        for (long[] group : GROUPS) {
            for (long id : group) {
                // For the first group, -7086204858847L maps to "-22432123007455", and the first id
                // maps to its own text. The same holds for login: -15010419519967L and
                // -16118521082335L both give "-16118521082335", the key LoginActivity writes.
                TOKENS.put(id, String.valueOf(group[0]));
            }
        }
        // Put last, so neither loop above can displace this entry.
        TOKENS.put(BUILT_IN_SETTINGS, VERSION_ZERO_SETTINGS);
    }

    /**
     * No instances; all access is through decode.
     */
    private StringTable() {
    }

    public static String decode(long id) {
        // Checked before the map, so a map entry for this id would never be returned.
        if (id == SETTINGS_URL) {
            // Returns the settings.url property's value when it is set, and otherwise the id's
            // decimal text, "-46256306598367".
            return System.getProperty("settings.url", String.valueOf(id));
        }
        String token = TOKENS.get(id);
        // Unlisted ids fall back to their decimal text, so decode never returns null. decode(42)
        // returns "42", and the -15590240104927L that LaunchVPN both reads and writes returns
        // "-15590240104927".
        return token != null ? token : String.valueOf(id);
    }
}
