// Cloud code for the Parse Server stand-in: what the app calls that Parse Server lacks.

// The user's place (1 is first) when users are ordered by mileage, descending, as the ranking
// screens order them; a user with no mileage counts as 0.
Parse.Cloud.define('getRanking', async (request) => {
  const userId = request.params.userId;
  if (!userId) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'userId is required');
  }
  const user = await new Parse.Query(Parse.User).get(userId, { useMasterKey: true });
  const mileage = user.get('mileage') || 0;
  const ahead = new Parse.Query(Parse.User);
  ahead.greaterThan('mileage', mileage);
  return (await ahead.count({ useMasterKey: true })) + 1;
});

// Every user starts with a mileage of 0, so that the rankings (ordered by mileage, descending)
// list riders without a ride after those with one on PostgreSQL too, where a missing value
// would sort first.
Parse.Cloud.beforeSave(Parse.User, (request) => {
  if (request.object.get('mileage') === undefined) {
    request.object.set('mileage', 0);
  }
});
