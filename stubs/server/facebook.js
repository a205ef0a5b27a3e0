// Stand-in for the Facebook sign-in service (a sign-in service is not rebuilt here): it signs a
// person in with the name, email and gender given (POST /stub/login), answers the Graph API's
// /me for the token it gave (as https://graph.facebook.com), and is Parse Server's auth adapter
// for "facebook" auth data.
const express = require('express');
const crypto = require('crypto');

module.exports = function facebook() {
  const people = new Map(); // access token -> {id, name, email, gender}
  const byEmail = new Map(); // email -> id, so that the same person keeps one id

  const graph = express.Router();
  graph.use(express.urlencoded({ extended: false }), express.json());

  graph.post('/stub/login', (req, res) => {
    const { name, email, gender } = req.body;
    if (!name) return res.status(400).json({ error: { message: 'name is required' } });
    const key = email || name;
    if (!byEmail.has(key)) byEmail.set(key, String(100000 + byEmail.size));
    const token = crypto.randomBytes(24).toString('hex');
    people.set(token, { id: byEmail.get(key), name, email: email || undefined, gender: gender || undefined });
    res.json({ access_token: token, id: byEmail.get(key) });
  });

  // GET /me or /v2.2/me with access_token, as the Graph API answers it.
  graph.get(/^(\/v[\d.]+)?\/me$/, (req, res) => {
    const person = people.get(req.query.access_token);
    if (!person) return res.status(400).json({ error: { message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } });
    res.json(person);
  });

  const user = async (token) => {
    const person = people.get(token);
    if (!person) throw new Error('Invalid Facebook access token');
    return person;
  };

  const adapter = {
    validateAuthData: async (authData) => {
      const person = await user(authData.access_token);
      if (person.id !== authData.id) throw new Error('Facebook auth is invalid for this user.');
    },
    validateAppId: async () => {},
  };

  return { graph, user, adapter };
};
