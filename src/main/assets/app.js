const CHANNELS = [{ id: 'news', name: 'News' }];
