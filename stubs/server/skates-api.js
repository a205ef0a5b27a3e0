// Stand-in for the skates API that the app's controller/Remote calls at
// https://api.skates.example/v1/... (and the route pictures at https://api.skateapp.example/v1/).
// It keeps its data in memory while it runs. Who sends a request is told by the token, the
// user's Parse session token, which Parse Server resolves (/users/me); user names, gender, weight,
// height, birth date and mileage live in Parse, the rest (locations, friends, routes, pictures,
// bound skates, rentals) here. Replies are {code, data}: 600 for success, 645 when a skate has no
// rental, 601 for a token Parse refuses, 602 for what is not found, 603 for a bad request.
const express = require('express');
const busboy = require('busboy');
const zlib = require('zlib');

const OK = 600, BAD_TOKEN = 601, NOT_FOUND = 602, BAD_REQUEST = 603, NO_RENTAL = 645;
const NONE = 0, REQUEST_SENT = 1, REQUEST_RECEIVED = 2, FRIEND = 3;
const PAGE = 20;
const NEARBY_KM = 50;

module.exports = function skatesApi(parse) {
  const users = new Map();      // Parse objectId -> what this server keeps of the user
  const requests = [];          // {from, to, seen}: friend requests not yet answered
  const routes = [];            // {id, userId, startTime, endTime, length, path, mood, pic}
  const rentals = new Map();    // skateId -> {skateId, userId, description, model, price, priceUnit, email}
  const boundSkates = new Map(); // skateId -> userId
  let nextRouteId = 1;

  function local(id) {
    if (!users.has(id)) {
      users.set(id, { location: null, pic: null, shareCode: null, time: 0, rides: 0, friends: new Set() });
    }
    return users.get(id);
  }

  async function parseRequest(method, path, body, sessionToken) {
    const headers = { 'X-Parse-Application-Id': parse.appId, 'Content-Type': 'application/json' };
    if (sessionToken) Object.assign(headers, { 'X-Parse-Session-Token': sessionToken, 'X-Parse-Client-Key': parse.clientKey });
    else headers['X-Parse-Master-Key'] = parse.masterKey;
    const res = await fetch(parse.url + path, { method, headers, body: body && JSON.stringify(body) });
    const json = await res.json();
    if (!res.ok) {
      const err = new Error(json.error || res.statusText);
      err.parseCode = json.code;
      throw err;
    }
    return json;
  }

  const parseUserById = (id) => parseRequest('GET', '/users/' + encodeURIComponent(id));
  const usersNamed = async (name) => (await parseRequest('GET',
    '/users?where=' + encodeURIComponent(JSON.stringify({ username: name || '' })))).results;
  const me = (token) => parseRequest('GET', '/users/me', null, token);

  function userInfo(p) {
    const l = local(p.objectId);
    return {
      id: p.objectId,
      userName: p.username,
      email: p.email || null,
      weight: p.weight || 0,
      gender: p.gender || null,
      dob: p.dob ? Date.parse(p.dob.iso) : null,
      height: p.height || 0,
      point: p.point || 0,
      shareCode: l.shareCode,
      hasPic: l.pic !== null,
      totalSkatingMileage: p.mileage || 0,
      totalSkatingTime: l.time,
      totalRides: l.rides,
      mySkates: [...boundSkates].filter(([, owner]) => owner === p.objectId).map(([skate]) => skate),
    };
  }

  function relation(meId, otherId) {
    if (local(meId).friends.has(otherId)) return FRIEND;
    if (requests.some((r) => r.from === meId && r.to === otherId)) return REQUEST_SENT;
    if (requests.some((r) => r.from === otherId && r.to === meId)) return REQUEST_RECEIVED;
    return NONE;
  }

  function friendJson(p, meId) {
    const info = userInfo(p);
    return {
      id: info.id,
      userName: info.userName,
      gender: info.gender,
      location: local(p.objectId).location,
      totalSkatingMileage: info.totalSkatingMileage,
      totalSkatingTime: info.totalSkatingTime,
      totalRides: info.totalRides,
      friendRelation: meId ? relation(meId, p.objectId) : NONE,
      point: info.point,
      hasPic: info.hasPic,
    };
  }

  function unbindAll(userId) {
    for (const [skate, owner] of [...boundSkates]) if (owner === userId) boundSkates.delete(skate);
  }

  const routeJson = (r) => ({ id: r.id, startTime: r.startTime, endTime: r.endTime, length: r.length });

  async function rentalJson(r, meId) {
    return {
      skateId: r.skateId,
      user: friendJson(await parseUserById(r.userId), meId),
      description: r.description,
      model: r.model,
      price: r.price,
      priceUnit: r.priceUnit,
      email: r.email,
    };
  }

  // Adds a ride (length in metres, times in ms) to the user's totals: mileage in km and one point
  // a started 100 m go to Parse, time and rides stay here.
  async function addRide(p, startTime, endTime, length) {
    const l = local(p.objectId);
    l.time += Math.max(0, endTime - startTime);
    l.rides += 1;
    const update = {
      mileage: (p.mileage || 0) + length / 1000,
      point: (p.point || 0) + Math.ceil(length / 100),
    };
    await parseRequest('PUT', '/users/' + p.objectId, update);
    return Object.assign(p, update);
  }

  const GEO = '0123456789bcdefghjkmnpqrstuvwxyz';
  function decodeGeoHash(hash) {
    const lat = [-90, 90], lon = [-180, 180];
    let even = true;
    for (const c of hash) {
      const bits = GEO.indexOf(c);
      for (let b = 4; b >= 0; b--) {
        const range = even ? lon : lat;
        const mid = (range[0] + range[1]) / 2;
        if ((bits >> b) & 1) range[0] = mid; else range[1] = mid;
        even = !even;
      }
    }
    return { lat: (lat[0] + lat[1]) / 2, lon: (lon[0] + lon[1]) / 2 };
  }

  function distanceKm(a, b) {
    const rad = Math.PI / 180;
    const h = Math.sin((b.lat - a.lat) * rad / 2) ** 2
      + Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin((b.lon - a.lon) * rad / 2) ** 2;
    return 12742 * Math.asin(Math.sqrt(h));
  }

  // A PNG of the route: its path drawn dark on a light square, from the geohashes it was sent.
  function routeMap(route) {
    const size = 256;
    const pixels = Buffer.alloc(size * size * 3, 0xe8);
    const points = route.path.map((p) => decodeGeoHash(p.geocode));
    const lats = points.map((p) => p.lat), lons = points.map((p) => p.lon);
    const minLat = Math.min(...lats), minLon = Math.min(...lons);
    const span = Math.max(Math.max(...lats) - minLat, Math.max(...lons) - minLon) || 1;
    const xy = (p) => [16 + ((p.lon - minLon) / span) * (size - 32), size - 16 - ((p.lat - minLat) / span) * (size - 32)];
    const dot = (x, y) => {
      for (let dy = -2; dy <= 2; dy++) for (let dx = -2; dx <= 2; dx++) {
        const px = Math.round(x) + dx, py = Math.round(y) + dy;
        if (px >= 0 && py >= 0 && px < size && py < size) pixels.fill(0x20, (py * size + px) * 3, (py * size + px) * 3 + 3);
      }
    };
    for (let i = 0; i < points.length; i++) {
      const [x1, y1] = xy(points[i]);
      const [x2, y2] = xy(points[Math.min(i + 1, points.length - 1)]);
      for (let t = 0; t <= 1; t += 0.02) dot(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
    }
    const rows = Buffer.alloc(size * (size * 3 + 1));
    for (let y = 0; y < size; y++) pixels.copy(rows, y * (size * 3 + 1) + 1, y * size * 3, (y + 1) * size * 3);
    const crcTable = [...Array(256)].map((_, n) => {
      let c = n;
      for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
      return c >>> 0;
    });
    const chunk = (type, data) => {
      const body = Buffer.concat([Buffer.from(type), data]);
      let crc = 0xffffffff;
      for (const b of body) crc = crcTable[(crc ^ b) & 0xff] ^ (crc >>> 8);
      const out = Buffer.alloc(body.length + 8);
      out.writeUInt32BE(data.length, 0);
      body.copy(out, 4);
      out.writeUInt32BE((crc ^ 0xffffffff) >>> 0, body.length + 4);
      return out;
    };
    const header = Buffer.alloc(13);
    header.writeUInt32BE(size, 0);
    header.writeUInt32BE(size, 4);
    header.set([8, 2, 0, 0, 0], 8);
    return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
      chunk('IHDR', header), chunk('IDAT', zlib.deflateSync(rows)), chunk('IEND', Buffer.alloc(0))]);
  }

  // Reads a multipart body into req.body (fields) and req.files (name -> {data, type}).
  function multipart(req, res, next) {
    if (!req.is('multipart/form-data')) return next();
    req.body = {};
    req.files = {};
    const bb = busboy({ headers: req.headers });
    bb.on('field', (name, value) => { req.body[name] = value; });
    bb.on('file', (name, stream, info) => {
      const parts = [];
      stream.on('data', (d) => parts.push(d));
      stream.on('end', () => { req.files[name] = { data: Buffer.concat(parts), type: info.mimeType }; });
    });
    bb.on('close', next);
    req.pipe(bb);
  }

  const reply = (res, code, data) => res.json({ code, data: data === undefined ? null : data });

  // Wraps a handler that needs the caller: req.user is the caller's Parse user.
  const authed = (handler) => async (req, res) => {
    let user;
    try {
      user = await me(req.body.token);
    } catch (e) {
      return reply(res, BAD_TOKEN);
    }
    try {
      await handler(req, res, user);
    } catch (e) {
      reply(res, e.parseCode === 101 ? NOT_FOUND : BAD_REQUEST, e.message);
    }
  };

  const loggedIn = async (res, sessionToken) => {
    const user = await me(sessionToken);
    reply(res, OK, { token: sessionToken, userInfo: userInfo(user) });
  };

  const api = express.Router();
  api.use(express.urlencoded({ extended: false }), multipart);

  api.post('/account/login', async (req, res) => {
    try {
      const user = await parseRequest('POST', '/login', { username: req.body.userName, password: req.body.password });
      await loggedIn(res, user.sessionToken);
    } catch (e) {
      reply(res, BAD_REQUEST, e.message);
    }
  });

  api.post('/account/tokenLogin', async (req, res) => {
    try {
      await loggedIn(res, req.body.token);
    } catch (e) {
      reply(res, BAD_TOKEN);
    }
  });

  api.post('/account/fbLogin', async (req, res) => {
    try {
      const fbUser = await parse.facebookUser(req.body.fbToken);
      const user = await parseRequest('POST', '/users', {
        authData: { facebook: { id: fbUser.id, access_token: req.body.fbToken } },
      });
      await loggedIn(res, user.sessionToken);
    } catch (e) {
      reply(res, BAD_TOKEN, e.message);
    }
  });

  api.post('/account/logout', authed(async (req, res) => {
    await parseRequest('POST', '/logout', {}, req.body.token);
    reply(res, OK);
  }));

  api.post('/account/register', async (req, res) => {
    const b = req.body;
    try {
      const user = await parseRequest('POST', '/users', {
        username: b.userName,
        email: b.email,
        password: b.password,
        weight: parseInt(b.weight, 10),
        height: parseInt(b.height, 10),
        gender: b.gender,
        dob: b.dob ? { __type: 'Date', iso: new Date(b.dob).toISOString() } : undefined,
      });
      await loggedIn(res, user.sessionToken);
    } catch (e) {
      reply(res, BAD_REQUEST, e.message);
    }
  });

  api.post('/account/updateUserInfo', authed(async (req, res, user) => {
    const b = req.body;
    const update = { height: parseInt(b.height, 10), weight: parseInt(b.weight, 10), gender: b.gender };
    if (b.dob) update.dob = { __type: 'Date', iso: new Date(b.dob).toISOString() };
    await parseRequest('PUT', '/users/' + user.objectId, update, b.token);
    reply(res, OK, { userInfo: userInfo(Object.assign(user, update)) });
  }));

  api.post('/account/uploadUserPic', authed(async (req, res, user) => {
    if (!req.files || !req.files.pic) return reply(res, BAD_REQUEST, 'pic is required');
    local(user.objectId).pic = req.files.pic;
    reply(res, OK);
  }));

  api.get('/account/pic/:id', (req, res) => {
    const pic = users.has(req.params.id) && users.get(req.params.id).pic;
    if (!pic) return res.sendStatus(404);
    res.type(pic.type || 'image/jpeg').send(pic.data);
  });

  api.post('/account/searchUser', authed(async (req, res, user) => {
    const found = await usersNamed(req.body.who);
    if (found.length === 0) return reply(res, NOT_FOUND);
    reply(res, OK, friendJson(found[0], user.objectId));
  }));

  api.post('/account/getUserById', authed(async (req, res, user) => {
    reply(res, OK, friendJson(await parseUserById(req.body.userId), user.objectId));
  }));

  api.post('/location/ping', authed(async (req, res, user) => {
    if (req.body.location) local(user.objectId).location = req.body.location;
    const all = req.body.fetchAllRequests === 'true';
    const mine = requests.filter((r) => r.to === user.objectId && (all || !r.seen));
    mine.forEach((r) => { r.seen = true; });
    const list = [];
    for (const r of mine) list.push({ user: friendJson(await parseUserById(r.from), user.objectId) });
    reply(res, OK, { requests: list });
  }));

  api.post('/location/getNearbyUsers', authed(async (req, res, user) => {
    const here = local(user.objectId).location;
    const list = [];
    if (here) {
      for (const [id, l] of users) {
        if (id !== user.objectId && l.location
            && distanceKm(decodeGeoHash(here), decodeGeoHash(l.location)) <= NEARBY_KM) {
          list.push(friendJson(await parseUserById(id), user.objectId));
        }
      }
    }
    reply(res, OK, list);
  }));

  api.post('/route/uploadRoute', authed(async (req, res, user) => {
    const b = req.body;
    const path = (b.path || '').split(',').filter(Boolean).map((p) => {
      const [offset, geocode] = p.split(':');
      return { offset: Number(offset), geocode };
    });
    if (path.length === 0) return reply(res, BAD_REQUEST, 'path is required');
    const route = {
      id: nextRouteId++, userId: user.objectId, startTime: Number(b.startTime), endTime: Number(b.endTime),
      length: Number(b.length) || 0, path, mood: b.mood || null, pic: null,
    };
    routes.push(route);
    const p = await addRide(user, route.startTime, route.endTime, route.length);
    reply(res, OK, { routeId: route.id, user: userInfo(p) });
  }));

  api.post('/route/uploadRoutePic', authed(async (req, res, user) => {
    const route = routes.find((r) => r.id === Number(req.body.routeId) && r.userId === user.objectId);
    if (!route) return reply(res, NOT_FOUND);
    if (!req.files || !req.files.pic) return reply(res, BAD_REQUEST, 'pic is required');
    route.pic = req.files.pic;
    reply(res, OK);
  }));

  api.post('/route/getRouteList', authed(async (req, res) => {
    const list = routes.filter((r) => r.userId === req.body.who).sort((a, b) => b.startTime - a.startTime);
    reply(res, OK, { routeList: list.map(routeJson) });
  }));

  const sendRouteMap = (req, res) => {
    const route = routes.find((r) => r.id === Number(req.params.id));
    if (!route) return res.sendStatus(404);
    res.type('image/png').send(routeMap(route));
  };
  api.get('/route/map/:id', sendRouteMap);

  api.post('/route/uploadUsage', authed(async (req, res, user) => {
    const p = await addRide(user, Number(req.body.startTime), Number(req.body.endTime), Number(req.body.length) || 0);
    reply(res, OK, { user: userInfo(p) });
  }));

  api.post('/friend/request', authed(async (req, res, user) => {
    const found = await usersNamed(req.body.who);
    if (found.length === 0 || found[0].objectId === user.objectId) return reply(res, NOT_FOUND);
    const to = found[0].objectId;
    if (relation(user.objectId, to) === NONE) requests.push({ from: user.objectId, to, seen: false });
    reply(res, OK);
  }));

  api.post('/friend/replyRequest', authed(async (req, res, user) => {
    const i = requests.findIndex((r) => r.from === req.body.who && r.to === user.objectId);
    if (i < 0) return reply(res, NOT_FOUND);
    requests.splice(i, 1);
    if (req.body.agree === 'true') {
      local(user.objectId).friends.add(req.body.who);
      local(req.body.who).friends.add(user.objectId);
    }
    reply(res, OK);
  }));

  api.post('/friend/getFriends', authed(async (req, res, user) => {
    const list = [];
    for (const id of local(user.objectId).friends) list.push(friendJson(await parseUserById(id), user.objectId));
    reply(res, OK, list);
  }));

  api.post('/friend/getFeeds', authed(async (req, res, user) => {
    const friends = local(user.objectId).friends;
    const feeds = [];
    for (const r of routes.filter((x) => friends.has(x.userId)).sort((a, b) => b.startTime - a.startTime)) {
      feeds.push({ user: friendJson(await parseUserById(r.userId), user.objectId), route: routeJson(r) });
    }
    reply(res, OK, feeds);
  }));

  api.post('/friend/getMyRank', authed(async (req, res, user) => {
    const where = encodeURIComponent(JSON.stringify({ mileage: { $gt: user.mileage || 0 } }));
    const ahead = await parseRequest('GET', '/users?count=1&limit=0&where=' + where);
    reply(res, OK, ahead.count + 1);
  }));

  api.post('/friend/getRankings', authed(async (req, res, user) => {
    const page = parseInt(req.body.page, 10) || 0;
    const found = (await parseRequest('GET', `/users?order=-mileage&limit=${PAGE}&skip=${page * PAGE}`)).results;
    reply(res, OK, found.map((p) => friendJson(p, user.objectId)));
  }));

  api.post('/store/bind', authed(async (req, res, user) => {
    const skateId = req.body.skateId;
    if (!skateId) return reply(res, BAD_REQUEST, 'skateId is required');
    unbindAll(user.objectId);
    boundSkates.set(skateId, user.objectId);
    const l = local(user.objectId);
    l.shareCode = Buffer.from(user.objectId + ':' + skateId).toString('base64url').slice(-8).toUpperCase();
    reply(res, OK, { shareCode: l.shareCode });
  }));

  api.post('/store/unbind', authed(async (req, res, user) => {
    unbindAll(user.objectId);
    local(user.objectId).shareCode = null;
    reply(res, OK);
  }));

  api.post('/store/listRentalInfo', authed(async (req, res, user) => {
    const list = [];
    for (const r of rentals.values()) list.push(await rentalJson(r, user.objectId));
    reply(res, OK, list);
  }));

  api.post('/store/addRentalInfo', authed(async (req, res, user) => {
    const b = req.body;
    const owner = rentals.has(b.skateId) && rentals.get(b.skateId).userId;
    if (!b.skateId || (owner && owner !== user.objectId)) return reply(res, BAD_REQUEST, 'skate not yours');
    rentals.set(b.skateId, {
      skateId: b.skateId, userId: user.objectId, description: b.description || '', model: b.model || '',
      price: Number(b.price) || 0, priceUnit: b.priceUnit || '', email: b.email || '',
    });
    reply(res, OK);
  }));

  api.post('/store/removeRentalInfo', authed(async (req, res, user) => {
    const r = rentals.get(req.body.skateId);
    if (!r || r.userId !== user.objectId) return reply(res, NOT_FOUND);
    rentals.delete(req.body.skateId);
    reply(res, OK);
  }));

  api.post('/store/queryRentalInfo', authed(async (req, res, user) => {
    const r = rentals.get(req.body.skateId);
    if (!r) return reply(res, NO_RENTAL);
    reply(res, OK, await rentalJson(r, user.objectId));
  }));

  // api.skateapp.example/v1/route/<id>: the route's picture, or its map when it has none.
  const images = express.Router();
  images.get('/route/:id', (req, res) => {
    const route = routes.find((r) => r.id === Number(req.params.id));
    if (route && route.pic) return res.type(route.pic.type || 'image/jpeg').send(route.pic.data);
    sendRouteMap(req, res);
  });

  return { api, images };
};
