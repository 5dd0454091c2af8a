// Stand-in for the game's Parse backend (the server and its cloud code, which can't be had here):
// in memory, Node built-ins only, answering the requests that the Parse Android SDK 1.13.1 sends for
// ParseHandler's calls: find (equality, $in), create, update (Add, full values), batch and the four
// cloud functions. Start: node stubs/backend/server.js [port]   (default 1337, as in strings.xml)
const http = require('http');

const classes = {};
let nextId = 1;

function rows(name) {
  return classes[name] || (classes[name] = []);
}

function matches(row, where) {
  return Object.keys(where).every((key) => {
    const want = where[key];
    return want !== null && typeof want === 'object' && '$in' in want
      ? want.$in.includes(row[key]) : row[key] === want;
  });
}

function apply(row, body) {
  for (const [key, value] of Object.entries(body)) {
    if (value !== null && typeof value === 'object' && value.__op === 'Add') {
      row[key] = (row[key] || []).concat(value.objects);
    } else {
      row[key] = value;
    }
  }
  row.updatedAt = new Date().toISOString();
}

// comma-separated numbers: the larger number at each position, the longer string's tail stays
function merge(a, b) {
  const x = a ? String(a).split(',') : [];
  const y = b ? String(b).split(',') : [];
  const out = [];
  for (let i = 0; i < Math.max(x.length, y.length); i++) {
    out.push(i >= y.length || (i < x.length && Number(x[i]) >= Number(y[i])) ? x[i] : y[i]);
  }
  return out.join(',');
}

function user(fbid) {
  return rows('USERFB_PROGRESS').find((row) => row.USER_FBID === fbid);
}

function stageOf(row, stage) {
  return String(row.USER_LEVELS || '').split(';')[stage] || '';
}

// the user with the largest number that pick() takes from their stage string, or null for nobody
function best(stage, pick) {
  let top = null;
  for (const row of rows('USERFB_PROGRESS')) {
    const wpm = pick(stageOf(row, stage).split(',').map((n) => (n === '' ? NaN : Number(n))));
    if (Number.isFinite(wpm) && (top === null || wpm > top.wpm)) {
      top = { fbid: row.USER_FBID, name: row.USER_NAME, wpm };
    }
  }
  return top;
}

const functions = {
  SyncUserStages({ fbid, stage, stars }) {
    const row = user(fbid);
    if (!row) return null;
    apply(row, { USER_STAGES: merge(row.USER_STAGES, stage), USER_STARS: merge(row.USER_STARS, stars) });
    return { stage: row.USER_STAGES, stars: row.USER_STARS };
  },
  SyncUserLevels({ fbid, level, levelNumber }) {
    const row = user(fbid);
    if (!row) return null;
    const levels = String(row.USER_LEVELS || '').split(';');
    while (levels.length < 7) levels.push('');
    levels[levelNumber] = merge(levels[levelNumber], level);
    apply(row, { USER_LEVELS: levels.join(';') });
    return { level: levels[levelNumber] };
  },
  GetResultsForStage({ stage }) {
    return best(stage, (numbers) => Math.max(...numbers.filter((n) => !isNaN(n))));
  },
  GetResultsForLevel({ stage, level }) {
    return best(stage, (numbers) => numbers[level]);
  },
};

// one request: [status, reply]
function handle(path, body) {
  let m = path.match(/^\/parse\/functions\/(\w+)$/);
  if (m && functions[m[1]]) {
    const result = functions[m[1]](body);
    return [200, result === null ? {} : { result }];
  }
  if (path === '/parse/batch') {
    return [200, body.requests.map((r) => {
      const [status, reply] = handle(r.path, r.body || {});
      return status < 300 ? { success: reply } : { error: reply };
    })];
  }
  m = path.match(/^\/parse\/classes\/(\w+)(?:\/(\w+))?$/);
  if (!m) return [404, { code: 100, error: 'unknown path ' + path }];
  const list = rows(m[1]);
  if (m[2]) {
    const row = list.find((r) => r.objectId === m[2]);
    if (!row) return [404, { code: 101, error: 'object not found' }];
    apply(row, body);
    return [200, { updatedAt: row.updatedAt }];
  }
  if (body._method === 'GET') {
    const where = JSON.parse(body.where || '{}');
    return [200, { results: list.filter((row) => matches(row, where)) }];
  }
  const now = new Date().toISOString();
  const row = { objectId: 'o' + nextId++, createdAt: now };
  apply(row, body);
  list.push(row);
  return [201, { objectId: row.objectId, createdAt: now }];
}

const port = Number(process.argv[2] || 1337);
http.createServer((req, res) => {
  let data = '';
  req.on('data', (chunk) => { data += chunk; });
  req.on('end', () => {
    let status;
    let reply;
    try {
      [status, reply] = handle(req.url.split('?')[0], data ? JSON.parse(data) : {});
    } catch (e) {
      [status, reply] = [400, { code: 107, error: String(e) }];
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(reply));
  });
}).listen(port, 'localhost', () => console.log('Parse backend stand-in on http://localhost:' + port + '/parse/'));
