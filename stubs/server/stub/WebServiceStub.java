// Stand-in for the app's web service and FCM, for tests and manual runs.
package stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;

public class WebServiceStub {
  public final List<String> geos = list(), pushes = list(), recebidas = list(), logs = list(),
      avaliacoes = list(), ocorrencias = list();
  public final Map<Long, Boolean> ativo = new ConcurrentHashMap<>();
  public final Map<Long, Long> aguardando = new ConcurrentHashMap<>();
  public final Map<Long, String[]> clientes = new ConcurrentHashMap<>();
  public final Set<String> auths = ConcurrentHashMap.newKeySet();
  /** Each {prestadorID, solicitacaoID, json}. */
  public final List<String[]> solicitacoes = list();
  /** Each {plataforma, texto}. */
  public final List<String[]> curiosidades = list();
  private final Map<String, Integer> giro = new HashMap<>();
  private int mensagens;
  private HttpServer http;

  public static WebServiceStub start(int port, Path data) throws IOException {
    WebServiceStub s = new WebServiceStub();
    for (String l : Files.readAllLines(data, UTF_8)) {
      String[] f = l.split("\t");
      if (l.startsWith("#") || f.length < 3) continue;
      switch (f[0]) {
        case "curiosidade" -> s.curiosidades.add(new String[] {f[1], f[2]});
        case "prestador" -> {
          s.ativo.put(Long.valueOf(f[1]), Boolean.valueOf(f[2]));
          s.aguardando.put(Long.valueOf(f[1]), Long.valueOf(f[3]));
        }
        case "solicitacao" -> {
          String id = field(f[4], "SolicitacaoID");
          s.solicitacoes.add(new String[] {f[1], id, f[4]});
          s.clientes.put(Long.valueOf(id), new String[] {f[2], f[3]});
        }
      }
    }
    s.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    s.http.createContext("/", s::handle);
    s.http.start();
    return s;
  }

  public void stop() {
    http.stop(0);
  }

  public static void main(String[] a) throws IOException {
    int port = a.length > 0 ? Integer.parseInt(a[0]) : 18080;
    start(port, Path.of(a.length > 1 ? a[1] : "stubs/server/data.txt"));
    System.out.println("WebServiceStub em http://localhost:" + port + "/");
  }

  private synchronized void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath(), body = new String(x.getRequestBody().readAllBytes(), UTF_8), r;
    int code = 200;
    try {
      if (path.equals("/fcm/send")) {
        String key = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replaceFirst("^key=", "");
        String to = field(body, "to");
        // A key is accepted only if /Notificacao/EnviarPush issued it during this run, whereas
        // real FCM checks the project's server key.
        if (!auths.contains(key)) {
          code = 401;
          r = "{\"error\":\"Unauthorized\"}";
        } else if (clientes.values().stream().noneMatch(c -> c[0].equals(to))) {
          r = "{\"success\":0,\"failure\":1,\"results\":[{\"error\":\"NotRegistered\"}]}";
        } else {
          pushes.add("fcm:" + body);
          r = "{\"success\":1,\"failure\":0,\"results\":[{\"message_id\":\"" + ++mensagens + "\"}]}";
        }
      } else {
        r = route(path, params(x.getRequestMethod().equals("GET") ? x.getRequestURI().getRawQuery() : body));
        if (r == null) {
          code = 404;
          r = err("Caminho não encontrado: " + path);
        }
      }
    } catch (RuntimeException e) {
      r = err(e instanceof IllegalStateException ? e.getMessage() : "Requisição inválida: " + e);
    }
    byte[] b = r.getBytes(UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(code, b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  private String route(String path, Map<String, String> p) {
    switch (path) {
      case "/Curiosity": {
        String pl = p.get("plataforma");
        List<String[]> l = curiosidades.stream().filter(c -> c[0].equals(pl)).toList();
        if (l.isEmpty()) throw fail("Nenhuma curiosidade para a plataforma " + pl);
        return "{\"OK\":" + q(l.get((giro.merge(pl, 1, Integer::sum) - 1) % l.size())[1]) + "}";
      }
      case "/Prestador/Solicitacoes": {
        String prestador = "" + num(p, "prestadorID"), id = "" + num(p, "solicitacaoID");
        String l = solicitacoes.stream()
            .filter(s -> s[0].equals(prestador) && (id.equals("0") || s[1].equals(id)))
            .map(s -> s[2]).collect(Collectors.joining(","));
        if (l.isEmpty()) throw fail("Solicitação não encontrada");
        return "{\"SolicitacaoPrestador\":[" + l + "]}";
      }
      case "/GeoLocalizacao/InserirGeolocalizacoes": {
        List<String> l = objects(p.getOrDefault("lstGeoLocalizacao", ""));
        if (l.isEmpty()) throw fail("Nenhuma geolocalização recebida");
        geos.addAll(l);
        Long u = Long.valueOf(field(l.get(0), "UsuarioID"));
        return "{\"RetornoInserirGeos\":{\"SolicitacaoID\":" + aguardando.getOrDefault(u, 0L)
            + ",\"Ativo\":" + ativo.getOrDefault(u, false) + "}}";
      }
      case "/Solicitacao/Recebeu": {
        long id = num(p, "SolicitacaoID");
        recebidas.add(id + ";" + p.get("WebApiRecebeu"));
        aguardando.remove(num(p, "PrestadorID"), id);
        return "{\"OK\":true}";
      }
      case "/Notificacao/EnviarPush": {
        String o = p.getOrDefault("Objeto", ""), id = field(o, "SolicitacaoID");
        String[] c = id == null ? null : clientes.get(Long.valueOf(id));
        if (c == null) throw fail("Cliente da solicitação " + id + " não encontrado");
        pushes.add("api:" + o);
        String key = UUID.randomUUID().toString();
        auths.add(key);
        return "{\"objPushAppComplento\":{\"SolicitacaoID\":" + id + ",\"Registration_id\":" + q(c[0])
            + ",\"Platform\":" + q(c[1]) + ",\"ObjAuthEncrypt\":"
            + q(Base64.getEncoder().encodeToString(key.getBytes(UTF_8))) + ",\"PushLocalizacaoDesativar\":false}}";
      }
      case "/LogApp/Inserir":
        logs.add(p.get("Classe") + "." + p.get("Metodo") + ": " + p.get("Excecao"));
        return "{\"OK\":true}";
      case "/Avaliacao/Inserir": {
        double nota;
        try {
          nota = Double.parseDouble(p.get("Nota"));
        } catch (RuntimeException e) {
          nota = 0;
        }
        if (!(nota >= 1 && nota <= 5)) throw fail("Nota inválida");
        avaliacoes.add(p.get("SolicitacaoID") + ";" + p.get("PrestadorID") + ";" + nota + ";" + p.get("Comentario"));
        return "{\"Avaliacao\":{\"AvaliacaoID\":" + avaliacoes.size() + ",\"Nota\":" + nota + "}}";
      }
      case "/Ocorrencia/Inserir": {
        String d = p.getOrDefault("Descricao", "");
        if (d.isBlank()) throw fail("Descreva a ocorrência");
        ocorrencias.add(p.get("SolicitacaoID") + ";" + p.get("PrestadorID") + ";" + d);
        return "{\"OcorrenciaID\":" + ocorrencias.size() + "}";
      }
      default:
        return null;
    }
  }

  /** The raw value of "name":value (number, true/false or string contents) in flat JSON, or null. */
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-+.\\w]+))")
        .matcher(json);
    return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
  }

  /** The texts of the flat objects in a JSON array. */
  static List<String> objects(String array) {
    List<String> l = new ArrayList<>();
    for (Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(array); m.find(); ) l.add(m.group());
    return l;
  }

  static String q(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
      else b.append(c);
    }
    return b.append('"').toString();
  }

  static String err(String m) {
    return "{\"error\":" + q(m) + "}";
  }

  static IllegalStateException fail(String m) {
    return new IllegalStateException(m);
  }

  static long num(Map<String, String> p, String k) {
    String v = p.get(k);
    return v == null || v.isBlank() ? 0 : Long.parseLong(v.trim());
  }

  static Map<String, String> params(String s) {
    Map<String, String> m = new HashMap<>();
    if (s != null)
      for (String kv : s.split("&")) {
        int i = kv.indexOf('=');
        if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
      }
    return m;
  }

  static <T> List<T> list() {
    return new CopyOnWriteArrayList<>();
  }
}
