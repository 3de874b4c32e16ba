// Stand-in for the app's backend, which can't be had here: a sign-in service (/auth/v1) and a REST
// layer over its tables (/rest/v1), as ../shared/DESIGN.md describes. Users and rows live in memory;
// filters, inserts and merges are done for real. Node's built-in modules only.
// Run: node stubs/backend.js [port]   (default 54321)
const http = require('http');
const crypto = require('crypto');

const users = new Map();   // email -> {id, email, password}
const tokens = new Map();  // access token -> user
const tables = new Map();  // table name -> rows

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function session(user) {
  const token = crypto.randomUUID();
  tokens.set(token, user);
  return { access_token: token, user: { id: user.id, email: user.email } };
}

function text(value) {
  return value === undefined || value === null ? 'null' : String(value);
}

// One PostgREST-style filter: eq, neq, in.(a,b), is.null.
function matches(row, column, filter) {
  const dot = filter.indexOf('.');
  const op = filter.slice(0, dot);
  const arg = filter.slice(dot + 1);
  const value = row[column];
  switch (op) {
    case 'eq': return text(value) === arg;
    case 'neq': return text(value) !== arg;
    case 'in': return arg.replace(/^\(|\)$/g, '').split(',').includes(text(value));
    case 'is': return arg === 'null' ? value === undefined || value === null : text(value) === arg;
    default: return false;
  }
}

function select(rows, params) {
  let out = rows;
  for (const [column, filter] of params) {
    if (column !== 'order') out = out.filter((row) => matches(row, column, filter));
  }
  const order = params.get('order');
  if (order) {
    const [column, direction] = order.split('.');
    const sign = direction === 'desc' ? -1 : 1;
    out = [...out].sort((a, b) => (text(a[column]) < text(b[column]) ? -sign : text(a[column]) > text(b[column]) ? sign : 0));
  }
  return out;
}

function handle(req, res, body) {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean);
  if (parts[0] === 'auth' && req.method === 'POST') {
    const { email, password } = body || {};
    if (!email || !password) return send(res, 400, { msg: 'Email and password are required' });
    if (parts[2] === 'signup') {
      if (users.has(email)) return send(res, 400, { msg: 'User already registered' });
      const user = { id: crypto.randomUUID(), email, password };
      users.set(email, user);
      return send(res, 200, session(user));
    }
    if (parts[2] === 'token') {
      const user = users.get(email);
      if (!user || user.password !== password) return send(res, 400, { msg: 'Invalid login credentials' });
      return send(res, 200, session(user));
    }
  }
  if (parts[0] === 'rest' && parts.length === 3) {
    const token = (req.headers.authorization || '').replace(/^Bearer /, '');
    if (!tokens.has(token)) return send(res, 401, { msg: 'Invalid token' });
    if (!tables.has(parts[2])) tables.set(parts[2], []);
    const rows = tables.get(parts[2]);
    if (req.method === 'GET') return send(res, 200, select(rows, url.searchParams));
    if (req.method === 'POST') {
      const row = { id: crypto.randomUUID(), created_at: new Date().toISOString(), ...body };
      rows.push(row);
      return send(res, 201, [row]);
    }
    if (req.method === 'PATCH') {
      const changed = select(rows, url.searchParams);
      changed.forEach((row) => Object.assign(row, body));
      return send(res, 200, changed);
    }
  }
  send(res, 404, { msg: 'Not found' });
}

const server = http.createServer((req, res) => {
  let data = '';
  req.on('data', (chunk) => { data += chunk; });
  req.on('end', () => {
    let body = null;
    try {
      body = data ? JSON.parse(data) : null;
    } catch (e) {
      return send(res, 400, { msg: 'Invalid JSON' });
    }
    handle(req, res, body);
  });
});

const port = Number(process.argv[2] || 54321);
server.listen(port, '127.0.0.1', () => console.log(`backend stand-in on http://127.0.0.1:${port}`));
